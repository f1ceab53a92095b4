/*
 * Holds one static ObjectPool, built with argument 10 and shared by every caller.
 */
package unnamed;

public abstract class SharedPools {
    public static final ObjectPool pool = new ObjectPool(10);
}
