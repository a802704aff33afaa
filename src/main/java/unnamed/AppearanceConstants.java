/*
 * Holds a single constant, NONE, set to zero when the class loads.
 */
package unnamed;

import java.util.WeakHashMap;

public abstract class AppearanceConstants {
    public static final int NONE;

    static {
        NONE = 0;
        new WeakHashMap<>();
    }
}
