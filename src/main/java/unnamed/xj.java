package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/**
 * Built window insets; its part a keeps the insets that override the platform's per type.
 */
public final class xj {
    public final Impl a;

    public xj(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    public static xj a(WindowInsets insets) {
        return new xj(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;
        public Insets[] overridden;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * Null leaves the platform's insets in force.
         */
        public final void n(Insets[] overridden) {
            this.overridden = overridden;
        }
    }
}
