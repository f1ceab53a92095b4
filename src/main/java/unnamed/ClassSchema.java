/*
 * Accepts a class in its constructor but stores nothing, so instances carry no state.
 */
package unnamed;

public final class ClassSchema {
  public ClassSchema(Class cls) {
  }
}
