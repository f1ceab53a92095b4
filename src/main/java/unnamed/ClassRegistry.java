package unnamed;

public interface ClassRegistry {

  boolean isRegistered(Class cls);

  RawMessageInfo getSchema(Class cls);

}
