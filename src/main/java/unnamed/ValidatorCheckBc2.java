/*
 * Registers a field descriptor for field number 1 when the class loads; INSTANCE is the shared
 * object.
 */
package unnamed;

public final class ValidatorCheckBc2 implements Schema {

  public static final ValidatorCheckBc2 INSTANCE = new ValidatorCheckBc2();

  static {
    SchemaRegistry.register(FieldFactory.forFieldNumber(FieldNumber.class, new FieldNumberValue(1)));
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
