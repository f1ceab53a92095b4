/*
 * Registers a field-id descriptor for id 1 when the class loads, shared through INSTANCE.
 */
package unnamed;

public final class ValidatorEh2 implements Schema {

  public static final ValidatorEh2 INSTANCE = new ValidatorEh2();

  static {
    SchemaRegistry.register(FieldFactory.forFieldId(FieldId.class, new FieldIdValue(1)));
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
