/*
 * Gives access to one resource object and a way to close it.
 */
package unnamed;

public abstract interface ResourceSource {
    public abstract Object getResource();

    public abstract void close();
}
