package unnamed;

import android.view.WindowInsets;

public final class sd {
    public static WindowInsets.Builder b() {
        return new WindowInsets.Builder();
    }
}
