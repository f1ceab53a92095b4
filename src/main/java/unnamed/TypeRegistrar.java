/*
 * Singleton ObjectValidator; loading the class builds a ProtoTag descriptor whose tags run 1, 2,
 * 3, 4 from the innermost call outward.
 */
package unnamed;

public final class TypeRegistrar implements ObjectValidator {

  public static final TypeRegistrar instance = new TypeRegistrar();

  static {
    Class<ProtoTag> firstField = ProtoTag.class;
    Class<ProtoTag> secondField = ProtoTag.class;
    Class<ProtoTag> thirdField = ProtoTag.class;
    // Read from the inside out: tag 1 comes from ProtoTagValue(1), and each nextTag call then adds
    // the next number (2, 3 and 4) over another ProtoTag property.
    DescriptorBuilder.build(
        DescriptorSupport.withProperty(
            ProtoTag.class,
            DescriptorBuilder.nextTag(
                DescriptorSupport.withProperty(
                    thirdField,
                    DescriptorBuilder.nextTag(
                        DescriptorSupport.withProperty(
                            secondField,
                            DescriptorBuilder.nextTag(
                                DescriptorSupport.withProperty(firstField, new ProtoTagValue(1)), 2)),
                        3)),
                4)));
  }

  @Override
  public final void validate(Object value, Object context) {
    if (value == null) {
      ValidationContext validationContext = (ValidationContext) context;
      throw null;
    }
    throw new ClassCastException();
  }
}
