// Stand-in for miuix.autodensity.AutoDensityConfig (MIUI UI library, not served): miuix auto density, which
// rescales an activity's display metrics to the configured density while it lives.
package miuix.autodensity;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.WeakHashMap;

public class AutoDensityConfig {
    private final int targetDensityDpi;
    private final WeakHashMap<Activity, Integer> original = new WeakHashMap<>();

    public AutoDensityConfig(int targetDensityDpi) {
        this.targetDensityDpi = targetDensityDpi;
    }

    public void processOnActivityCreated(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        original.put(activity, metrics.densityDpi);
        apply(metrics, targetDensityDpi);
    }

    public void processOnActivityDestroyed(Activity activity) {
        Integer dpi = original.remove(activity);
        if (dpi != null) {
            apply(activity.getResources().getDisplayMetrics(), dpi);
        }
    }

    private static void apply(DisplayMetrics metrics, int dpi) {
        float ratio = metrics.scaledDensity / metrics.density;
        metrics.densityDpi = dpi;
        metrics.density = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        metrics.scaledDensity = metrics.density * ratio;
    }
}
