package unnamed;

import java.util.ArrayList;

/**
 * The values of a match's groups, group 0 first.
 */
public final class mc extends ArrayList<String> {
}
