/*
 * A function that tests whether a sidecar display feature's bounds touch the left or top edge. It
 * returns true when the rect's left or top is 0, so a rect of (0, 300, 1080, 340) passes and one
 * of (10, 300, 1080, 340) does not.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

import java.util.function.Function;

public final class ZeroOriginFeatureFilter extends LambdaBase implements Function<Object, Object> {
    public static final ZeroOriginFeatureFilter INSTANCE = new ZeroOriginFeatureFilter(1);

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return hasZeroOrigin((SidecarDisplayFeature) obj);
    }

    public ZeroOriginFeatureFilter(int i) {
        super(i);
    }

    public final Boolean hasZeroOrigin(SidecarDisplayFeature sidecarDisplayFeature) {
        sidecarDisplayFeature.getClass();
        return Boolean.valueOf(sidecarDisplayFeature.getRect().left == 0 || sidecarDisplayFeature.getRect().top == 0);
    }
}
