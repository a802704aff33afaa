package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    /**
     * Keeps the entries' order, so events reach the UI layer with their keys as written.
     */
    public static Map<String, Object> mapOf(StatusEntry... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (StatusEntry entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
