/*
 * Value computed on demand, chosen by type. Type 0 reflectively tests whether the provider's
 * getWindowExtensions method is public and returns the WindowExtensions class from the same class
 * loader. Any other type packs a Version into one BigInteger. Any throwable, including
 * ClassNotFoundException or NoSuchMethodException from the reflection, leaves get unchanged
 * through rethrow rather than wrapped.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

public final class ReflectiveCheck extends LambdaBase implements ValueSupplier {
    public final int type;
    public final Object target;

    public ReflectiveCheck(int type, Object target) {
        super(0);
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object get() {
        try {
            switch (type) {
                case 0:
                    // Whether WindowExtensionsProvider.getWindowExtensions() is public and returns WindowExtensions
                    WindowExtensionsLoader impl = (WindowExtensionsLoader) target;
                    final Class<?> providerClass = impl.classLoader.loadClass("androidx.window.extensions.WindowExtensionsProvider");
                    final Method method = providerClass.getDeclaredMethod("getWindowExtensions");
                    final Class methodExtensionsClass = impl.classLoader.loadClass("androidx.window.extensions.WindowExtensions");
                    final Class returnClass = method.getReturnType();
                    final int modifiers = method.getModifiers();
                    return returnClass.equals(methodExtensionsClass) && Modifier.isPublic(modifiers);
                default:
                    // Packs the three version parts into one comparable number
                    Version version = (Version) target;
                    // For example, major 1, minor 2, patch 3 gives (1 << 64) | (2 << 32) | 3, so
                    // numeric order follows major, then minor, then patch while minor and patch
                    // are non-negative and below 2^32.
                    return BigInteger
                            .valueOf(version.major)
                            .shiftLeft(32)
                            .or(BigInteger.valueOf(version.minor))
                            .shiftLeft(32)
                            .or(BigInteger.valueOf(version.patch));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at runtime, so the original throwable
        // propagates; the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
