/*
 * Wraps hidden View effect methods reached by reflection. Each looked-up Method is cached in a
 * static field and cleared after any failure, so the next call looks it up again. Each effect call
 * returns early when FeatureFlags.supportsEffects is false, and bloom stroke calls also need a
 * FeatureFlags.effectLevel of at least 4. applyBloomConfig turns FloatTokens from a parsed token
 * into the 21-float array that setBloomStroke passes on. Other helpers read the OS version code,
 * the screen size, an intent flag bit and the orientation.
 */
package miuix.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import reflect.ReflectionUtils;

public abstract class ViewEffectUtils {
    public static Method viewBlurModeMethod;
    public static Method mixEffectMethod;
    public static Method blurModeMethod;
    public static Method blurRadiusMethod;
    public static Method clearBlendMethod;
    public static Method blendColorMethod;
    public static Method clearBlendColorMethod;
    public static Method shadowMethod;

    /**
     * Turns off the background blur mode first and then the view blur mode; the second call
     * happens only when the first invocation succeeded.
     */
    public static void disableBackgroundBlur(View view) {
        if (!FeatureFlags.supportsEffects) {
            return;
        }

        try {
            if (blurModeMethod == null) {
                blurModeMethod = View.class.getMethod("setMiBackgroundBlurMode", int.class);
            }
            blurModeMethod.invoke(view, 0);
        } catch (Exception e) {
            // Clearing the cached Method forces a fresh getMethod lookup on the next call instead
            // of reusing one that failed.
            blurModeMethod = null;
            return;
        }
        setViewBlurMode(view, 0);
    }

    public static void setMixEffect(View view, boolean enable) {
        if (!FeatureFlags.supportsEffects) {
            return;
        }

        try {
            if (mixEffectMethod == null) {
                mixEffectMethod = View.class.getMethod("setMixEffectEnabled", boolean.class);
            }
            mixEffectMethod.invoke(view, enable);
        } catch (Exception e) {
            mixEffectMethod = null;
        }
    }

    public static void clearBackgroundBlendColor(View view) {
        if (!FeatureFlags.supportsEffects) {
            return;
        }

        try {
            if (clearBlendMethod == null) {
                clearBlendMethod = View.class.getMethod("clearMiBackgroundBlendColor");
            }
            clearBlendMethod.invoke(view);
        } catch (Exception e) {
            clearBlendMethod = null;
        }
    }

    public static int cachedOsVersion = -1;

    public static int getMiuiOsVersionCode() {
        // A value of -1 means the property has not been read yet; a missing property caches 0, so
        // it is not looked up again while the cache holds that value.
        if (cachedOsVersion == -1) {
            cachedOsVersion = SystemProperties.getInt("ro.mi.os.version.code", 0);
        }
        return cachedOsVersion;
    }

    public static void getScreenSizeInto(Context context, Point outSize) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        fillMaximumWindowSize(wm, outSize);
    }

    /**
     * Reports the largest window bounds the display allows, not the current window's size.
     */
    public static void fillMaximumWindowSize(WindowManager wm, Point outSize) {
        Rect bounds = wm.getMaximumWindowMetrics().getBounds();
        outSize.x = bounds.width();
        outSize.y = bounds.height();
    }

    /**
     * A null intent or a failed reflective call leaves the flags at 0, so the result is false;
     * otherwise bit 0x10 alone decides.
     */
    public static boolean hasMiuiFlag(Intent intent) {
        boolean result = false;
        int intentFlags = 0;
        try {
            if(intent != null) {
                intentFlags = (Integer) ReflectionUtils.callObjectMethod(Intent.class, intent, "getMiuiFlags", new Class[0]);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e("IntentUtils"," getMiuiFlags error: " + e);
        }

        if ((intentFlags & 0x10) != 0) {
            result = true;
        }
        return result;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
               == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Has the same 21-element length as the array built in applyBloomConfig, with every element
     * zero; applyDefaultBloomStroke sends it when no tokens are given.
     */
    public static final float[] emptyBloomStroke = {
            0f, 0f, 0f,
            0f, 0f, 0f,
            0f, 0f, 0f,
            0f, 0f, 0f,
            0f, 0f, 0f,
            0f, 0f, 0f,
            0f, 0f, 0f,
    };

    public static int cachedValueA = -1;

    /**
     * Returns true only when the reflective call completes; a disabled feature, a low effect level
     * or any exception yields false.
     */
    public static boolean setBloomStroke(View view, float[] bloomStrokeEffect) {
        if (!FeatureFlags.supportsEffects || FeatureFlags.effectLevel < 4) {
            return false;
        }
        try {
            if (clearBlendColorMethod == null) {
                clearBlendColorMethod = View.class.getMethod("setMiBloomStroke", float[].class);
            }
            clearBlendColorMethod.invoke(view, (Object) bloomStrokeEffect);
            return true;
        } catch (Exception e) {
            clearBlendColorMethod = null;
        }
        return false;
    }

    /**
     * Subclasses supply createSnapshot; onValueChanged is an empty hook they may override.
     */
    public abstract Object createSnapshot();

    public void onValueChanged(Object value) {
    }
    public static void applyBloomConfig(View view, FloatTokens tokens) {
        // Null tokens take the default path before the feature check, and that check is repeated
        // inside setBloomStroke.
        if (tokens == null) {
            applyDefaultBloomStroke(view);
            return;
        }
        if (!FeatureFlags.supportsEffects || FeatureFlags.effectLevel < 4) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        // 宽度值需要从 dp 换算为像素
        float g = 0.5f + density * tokens.firstWidth;
        float h = 0.5f + density * tokens.secondWidth;
        float[] bloomStroke = {
                g, tokens.firstParam1, tokens.firstParam2,
                tokens.firstParam3, tokens.firstParam4, tokens.firstParam5,
                h, tokens.secondParam1, tokens.secondParam2,
                tokens.secondParam3, tokens.secondParam4, tokens.secondParam5,
                tokens.extraParam1, tokens.extraParam2,
                tokens.extraParam3, tokens.extraParam4, tokens.extraParam5,
                tokens.extraParam6, tokens.extraParam7, tokens.extraParam8,
                tokens.extraParam9};
        setBloomStroke(view, bloomStroke);
    }
    public static boolean applyDefaultBloomStroke(View view) {
        return setBloomStroke(view, emptyBloomStroke);
    }

    public static boolean setViewBlurMode(View view, int mode) {
        // A null view returns false before any lookup, so the cached Method is left untouched.
        if (view == null || !FeatureFlags.supportsEffects) {
            return false;
        }

        try {
            if (viewBlurModeMethod == null) {
                viewBlurModeMethod = View.class.getMethod("setMiViewBlurMode", int.class);
            }
            viewBlurModeMethod.invoke(view, mode);
            return true;
        } catch (Exception e) {
            viewBlurModeMethod = null;
        }
        return false;
    }
}
