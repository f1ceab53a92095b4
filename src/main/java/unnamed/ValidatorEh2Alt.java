/*
 * Registers a field-id descriptor, nested through ids 1 and 2, when the class loads; it is shared
 * through INSTANCE.
 */
package unnamed;

public final class ValidatorEh2Alt implements Schema {

  public static final ValidatorEh2Alt INSTANCE = new ValidatorEh2Alt();

  static {
    SchemaRegistry.register(FieldFactory.forFieldId(FieldId.class, SchemaRegistry.nextFieldId(FieldFactory.forFieldId(FieldId.class, new FieldIdValue(1)), 2)));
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
