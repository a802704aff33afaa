/*
 * Starts android.os.Trace sections, cutting any name of 124 or more characters to its first 124
 * characters followed by "...".
 */
package unnamed;

import android.os.Trace;

public abstract class TraceSections implements AutoCloseable {
    public static String truncate(String str) {
        if (str.length() < 124) {
            return str;
        }
        return str.substring(0, 124).concat("...");
    }

    public static void beginSection(String str) {
        Trace.beginSection(truncate(str));
    }
}
