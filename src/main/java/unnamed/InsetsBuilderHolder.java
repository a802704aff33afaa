package unnamed;

import android.view.WindowInsets;

public class InsetsBuilderHolder extends pj {
    /**
     * One builder per holder, so each b() call builds from the builder's current contents.
     */
    public final WindowInsets.Builder builder = new WindowInsets.Builder();

    @Override // unnamed.pj
    public xj b() {
        a();
        xj it = xj.a(this.builder.build());
        it.a.n(null);
        return it;
    }
}
