/*
 * Registers a field-index descriptor, nested through indexes 1, 2 and 3, when the class loads; it
 * is shared through INSTANCE.
 */
package unnamed;

public final class ValidatorTf2 implements Schema {

  public static final ValidatorTf2 INSTANCE = new ValidatorTf2();

  static {
    SchemaRegistry.register(FieldFactory.forFieldIndex(FieldIndex.class, SchemaRegistry.nextFieldIndex(FieldFactory.forFieldIndex(FieldIndex.class, SchemaRegistry.nextFieldIndex(FieldFactory.forFieldIndex(FieldIndex.class, new FieldIndexValue(1)), 2)), 3)));
  }

  @Override
  public final void write(Object obj, Object obj2) {
    // A null obj ends in NullPointerException after the obj2 cast; a non-null obj gets
    // ClassCastException.
    if (obj == null) {
      MessageSchema messageSchema = (MessageSchema) obj2;
      throw null;
    }
    throw new ClassCastException();
  }
}
