package unnamed;

import java.util.Collections;
import java.util.List;

public final class oi {
    public static List h(Object element) {
        return Collections.singletonList(element);
    }

    public static String s(String value) {
        if (value == null) throw new NullPointerException("value");
        return value;
    }
}
