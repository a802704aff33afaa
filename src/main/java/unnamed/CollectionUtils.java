package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {
    /**
     * A copy, so later changes to the source do not reach the list.
     */
    public static <T> List<T> toList(Iterable<T> source) {
        List<T> list = new ArrayList<>();
        for (T item : source) list.add(item);
        return list;
    }
}
