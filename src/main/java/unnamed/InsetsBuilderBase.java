package unnamed;

/**
 * Base of the insets builders: applyInsetTypes applies the insets set per type, build builds.
 */
public abstract class InsetsBuilderBase {
    public void applyInsetTypes() {
        // Nothing is set per type through these builders, so there is nothing to apply.
    }

    public abstract BuiltInsets build();
}
