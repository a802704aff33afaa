// Stand-in for the device maker's window sidecar library, which no registry serves: a display
// feature (a fold or a hinge) and its rectangle, the members this app calls.
package androidx.window.sidecar;

import android.graphics.Rect;

public final class SidecarDisplayFeature {
    private Rect rect = new Rect();

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
