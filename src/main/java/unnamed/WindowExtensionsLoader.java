package unnamed;

/**
 * The class loader that may hold the device's window extensions.
 */
public final class WindowExtensionsLoader {
    public final ClassLoader classLoader;

    public WindowExtensionsLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
