package unnamed;

import java.util.Iterator;

public final class eg {
    public static dg B(Iterator iterator) {
        return new dg(iterator);
    }
}
