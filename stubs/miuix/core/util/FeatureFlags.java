// Stand-in for the miuix view-effect feature switch (MIUI UI library, not served): the MIUI blur and
// bloom effects exist only where the platform View has the MIUI effect methods.
package miuix.core.util;

public final class FeatureFlags {
    /** True when View carries the MIUI effect methods (setMiViewBlurMode). */
    public static final boolean supportsEffects = hasViewMethod("setMiViewBlurMode");
    /** The effect level of the device: 4 and above supports bloom strokes; 0 without effects. */
    public static final int effectLevel = supportsEffects
            ? SystemProperties.getInt("persist.sys.background_blur_version", 0) : 0;

    private FeatureFlags() {
    }

    static boolean hasViewMethod(String name) {
        for (java.lang.reflect.Method method : android.view.View.class.getMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
