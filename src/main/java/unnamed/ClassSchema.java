package unnamed;

public final class ClassSchema extends BaseSchema {
  public ClassSchema(Class cls) {
    super(cls);
  }
}
