package unnamed;

import java.util.Iterator;

/**
 * An iterable over one iterator, so it can be walked only once.
 */
public final class dg implements Iterable<Object> {
    public Iterator iterator;

    public dg(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public final Iterator<Object> iterator() {
        Iterator current = iterator;
        if (current == null) throw new IllegalStateException("This sequence can be consumed only once.");
        iterator = null;
        return current;
    }
}
