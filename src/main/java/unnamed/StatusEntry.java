/*
 * An immutable pair of a string key and an object value.
 */
package unnamed;

public final class StatusEntry {
    public final String key;
    public final Object value;

    public StatusEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
