/*
 * Holds one PathUtils instance, created with 11 when the class loads and shared through the
 * constant.
 */
package unnamed;

public abstract class SharedConstants implements ConstantsProvider {
    public static final PathUtils DEFAULT_POOL = new PathUtils(11);
}
