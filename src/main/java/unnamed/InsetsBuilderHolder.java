package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderHolder extends InsetsBuilderBase {
    /**
     * One builder per holder, so each build() call builds from the builder's current contents.
     */
    public final WindowInsets.Builder builder = new WindowInsets.Builder();

    @Override // unnamed.InsetsBuilderBase
    public BuiltInsets build() {
        applyInsetTypes();
        BuiltInsets it = BuiltInsets.of(this.builder.build());
        it.impl.setOverriddenInsets(null);
        return it;
    }
}
