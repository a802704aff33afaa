package unnamed;

import java.util.regex.Matcher;

/**
 * A successful match over its input.
 */
public final class y0 {
    public final Matcher matcher;
    public final CharSequence input;

    public y0(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /**
     * A group that did not take part in the match reads as "", so callers need no null check.
     */
    public final mc z() {
        mc values = new mc();
        for (int group = 0; group <= matcher.groupCount(); group++) {
            String value = matcher.group(group);
            values.add(value == null ? "" : value);
        }
        return values;
    }
}
