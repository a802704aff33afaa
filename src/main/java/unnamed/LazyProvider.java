package unnamed;

/**
 * Creates its value on the first get(), once; later calls return the same value.
 */
public final class LazyProvider {
    public final ValueSupplier supplier;
    public boolean created;
    public Object value;

    public LazyProvider(ValueSupplier supplier) {
        this.supplier = supplier;
    }

    public final Object get() {
        if (!created) {
            value = supplier.get();
            created = true;
        }
        return value;
    }
}
