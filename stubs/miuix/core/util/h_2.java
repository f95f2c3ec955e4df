// Stand-in for miuix.core.util.h_2, the miuix native view shadow (MIUI UI library, not served): a
// tells whether the platform View has the MIUI shadow method; a(...) clears and b(...) sets the
// shadow through it. Without the method both do nothing and callers draw their own shadow.
package miuix.core.util;

import android.view.View;

import java.lang.reflect.Method;

public final class h_2 {
    private static final Method SHADOW = find();
    public static final boolean a = SHADOW != null;

    private h_2() {
    }

    private static Method find() {
        try {
            return View.class.getMethod("setMiShadow", int.class, float.class, float.class, float.class,
                    float.class, int.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static void a(View view, int color, float dx, float dy, float radius) {
        b(view, color, dx, dy, radius, 0f, 0);
    }

    public static void b(View view, int color, float dx, float dy, float radius, float spread, int mode) {
        if (SHADOW == null || view == null) {
            return;
        }
        try {
            SHADOW.invoke(view, color, dx, dy, radius, spread, mode);
        } catch (ReflectiveOperationException e) {
            android.util.Log.w("MiuiShadow", "setMiShadow failed: " + e);
        }
    }
}
