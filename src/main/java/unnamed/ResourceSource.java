package unnamed;

public abstract interface ResourceSource {
    public abstract ResourceHandle getResource();

    public abstract void close();
}
