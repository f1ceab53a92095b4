/*
 * Registers a field descriptor, nested through field numbers 1, 2 and 3, when the class loads;
 * INSTANCE is the shared object.
 */
package unnamed;

public final class ValidatorBc2Alt implements Schema {

  public static final ValidatorBc2Alt INSTANCE = new ValidatorBc2Alt();

  static {
    SchemaRegistry.register(FieldFactory.forFieldNumber(FieldNumber.class, SchemaRegistry.nextFieldNumber(FieldFactory.forFieldNumber(FieldNumber.class, SchemaRegistry.nextFieldNumber(FieldFactory.forFieldNumber(FieldNumber.class, new FieldNumberValue(1)), 2)), 3)));
  }

  @Override
  public final void write(Object obj, Object obj2) {
    // With a null obj, obj2 must be a MessageSchema or null to pass the cast, and throw null then
    // raises NullPointerException; a non-null obj gets ClassCastException.
    if (obj == null) {
      MessageSchema messageSchema = (MessageSchema) obj2;
      throw null;
    }
    throw new ClassCastException();
  }
}
