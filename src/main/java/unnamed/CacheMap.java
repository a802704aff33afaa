package unnamed;

import java.util.HashMap;

/**
 * Class lookups a parcel reader caches by name, shared with its nested readers.
 */
public final class CacheMap extends HashMap<String, Object> {
}
