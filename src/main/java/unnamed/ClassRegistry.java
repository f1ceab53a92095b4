/*
 * Lets callers test whether a class is registered and fetch its schema object.
 */
package unnamed;

public interface ClassRegistry {

  boolean isRegistered(Class cls);

  Object getSchema(Class cls);

}
