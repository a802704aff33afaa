package unnamed;

import java.util.ArrayList;

/**
 * A list that is filled, then sealed read-only.
 */
public final class ListBuilder extends ArrayList<Object> {
    public static final ListBuilder EMPTY = new ListBuilder(0);
    public int length;
    public boolean isReadOnly;

    static {
        EMPTY.isReadOnly = true;
    }

    public ListBuilder(int capacity) {
        super(capacity);
    }

    public final void checkIsMutable() {
        if (isReadOnly) throw new UnsupportedOperationException("list is read-only");
    }

    @Override
    public final boolean add(Object element) {
        checkIsMutable();
        length++;
        return super.add(element);
    }
}
