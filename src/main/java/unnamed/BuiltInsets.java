package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/**
 * Built window insets; its impl keeps the insets that override the platform's per type.
 */
public final class BuiltInsets {
    public final Impl impl;

    public BuiltInsets(WindowInsets insets) {
        this.impl = new Impl(insets);
    }

    public static BuiltInsets of(WindowInsets insets) {
        return new BuiltInsets(insets);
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
        public final void setOverriddenInsets(Insets[] overridden) {
            this.overridden = overridden;
        }
    }
}
