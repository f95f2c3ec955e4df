/*
 * Caches window and screen measurements. Each Resources instance has a MetricsEntry holding pixel
 * size, dp size, density, a dpIndex and windowFlags. Its metricsDirty and configDirty flags decide
 * when updateMetrics recomputes these, either from a new Configuration or from the current
 * WindowMetrics. updateWindowMode then classifies the window by its share of the screen size; that
 * size is cached process-wide, along with the status bar height and several indexes that
 * resetCaches clears. getWindowSize and updateMetrics recompute only for a dirty or forced entry,
 * so markMetricsDirty is what makes a change visible.
 */
package miuix.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.concurrent.ConcurrentHashMap;

import miuix.view.ScaleConfig;

/**
 * 窗口度量缓存工具类。
 * - 使用原生 WindowManager#getCurrentWindowMetrics / getMaximumWindowMetrics 获取尺寸
 * - 每个 Resources 对应一个 MetricsEntry
 */
public abstract class WindowMetricsCache {

    /** 屏幕尺寸缓存（-1 表示未初始化） */
    public static final Point SCREEN_SIZE_KEY = new Point(-1, -1);

    /**
     * 获取对应上下文资源哈希的度量条目，不存在则创建
     */
    public static MetricsEntry getMetricsEntry(Context context) {
        // Entries are keyed by the Resources hash code, so contexts that share one Resources
        // instance share one entry; a new entry starts with both dirty flags set so that its first
        // use computes everything.
        int key = context.getResources().hashCode();
        MetricsEntry entry = metricsCache.get(key);
        if (entry == null) {
            entry = new MetricsEntry();
            entry.metricsDirty = true;
            entry.configDirty = true;
            entry.size = new Point();
            entry.dpSize = new Point();
            metricsCache.put(key, entry);
        }
        return entry;
    }

    /**
     * 获取屏幕尺寸（进程级缓存）
     */
    public static Point getScreenSize(Context context) {
        // Both coordinates at -1 mean unfilled; the returned Point is the shared cache object
        // itself, so a caller that changes it changes the cached size.
        if (SCREEN_SIZE_KEY.x == -1 && SCREEN_SIZE_KEY.y == -1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            synchronized (SCREEN_SIZE_KEY) {
                ViewEffectUtils.fillMaximumWindowSize(wm, SCREEN_SIZE_KEY);
                return SCREEN_SIZE_KEY;
            }
        }
        return SCREEN_SIZE_KEY;
    }

    /**
     * 获取最小宽度 dp 值（考虑缩放）
     */
    public static int getSmallestScreenWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // densityConfig is built once from whatever Configuration is seen first, here or in
        // updateFromConfiguration, and resetCaches leaves it in place.
        if (densityConfig == null) {
            densityConfig = new ScaleConfig(config);
        }
        // Example: if densityConfig.scale equals config.densityDpi, the factor is 1 and a
        // smallestScreenWidthDp of 392 returns 392; the int cast drops any fraction.
        float scale = densityConfig.scale * 1.0f / config.densityDpi;
        return (int)(config.smallestScreenWidthDp * scale);
    }

    /** 密度配置 */
    public static ScaleConfig densityConfig;

    /**
     * 获取状态栏高度（缓存）
     */
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight == -1) {
            synchronized (STATUS_BAR_LOCK) {
                // Checked again inside the lock so that a thread that waited does not repeat the
                // lookup; the volatile field makes the stored height visible to the outer check.
                if (statusBarHeight == -1) {
                    int dimensionBase = DimensionUtils.DENSITY_DEFAULT;
                    int resourceId = context.getResources()
                            .getIdentifier("status_bar_height", "dimen", "android");
                    // A missing android status_bar_height dimension stores 0, which also ends
                    // further lookups until resetCaches sets -1 again.
                    statusBarHeight = resourceId > 0 ?
                            context.getResources()
                                    .getDimensionPixelSize(resourceId) : 0;
                    int resourceScale =
                            context.getResources().getConfiguration().densityDpi;
                }
            }
        }
        return statusBarHeight;
    }

    /**
     * 根据配置获取度量条目（必要时更新）
     */
    public static MetricsEntry getMetricsForConfig(Context context, Configuration newConfig) {
        MetricsEntry entry = getMetricsEntry(context);
        updateMetrics(context, entry, newConfig, false);
        return entry;
    }

    /**
     * 获取窗口尺寸（像素）
     */
    public static Point getWindowSize(Context context) {
        MetricsEntry entry = getMetricsEntry(context);
        // Only the pixel size is refreshed here; windowFlags stay as they are until updateMetrics
        // or updateWindowMode runs.
        if (entry.metricsDirty) {
            refreshWindowMetrics(context, entry);
        }
        return entry.size;
    }

    /**
     * 是否自由窗口模式
     */
    public static boolean isFreeformWindow(Context context) {
        MetricsEntry entry = getMetricsEntry(context);
        // Reads the stored flags without recomputing them; in updateWindowMode, only the freeform
        // branch sets bit 0x00002000.
        return (entry.windowFlags & 0x00002000) != 0;
    }

    /** 自由窗口判定结果锁 */
    public static final Object FREEFORM_LOCK = new Object();

    /** 状态栏高度锁 */
    public static final Object STATUS_BAR_LOCK = new Object();

    /** 索引同步锁 */
    public static final Object INDEX_LOCK = new Object();

    /** 自由窗口判定结果缓存 */
    public static volatile Boolean freeformFlag = null;

    /** 度量缓存映射 */
    public static final ConcurrentHashMap<Integer, MetricsEntry> metricsCache = new ConcurrentHashMap<>();

    /** 状态栏高度缓存 */
    public static volatile int statusBarHeight = -1;

    /** 密度索引缓存 */
    public static volatile int densityIndex = -1;

    /** 屏幕 dp 索引缓存 */
    public static volatile int screenIndex = -1;

    /**
     * 失效全部缓存
     */
    public static void resetCaches() {
        // Clears the process-wide values only; metricsCache entries and densityConfig are not
        // touched.
        synchronized (SCREEN_SIZE_KEY) {
            if (SCREEN_SIZE_KEY.x != -1 || SCREEN_SIZE_KEY.y != -1) {
                SCREEN_SIZE_KEY.x = -1;
                SCREEN_SIZE_KEY.y = -1;
            }
        }
        synchronized (FREEFORM_LOCK) {
            freeformFlag = null;
        }
        synchronized (INDEX_LOCK) {
            densityIndex = -1;
            screenIndex = -1;
        }
        synchronized (STATUS_BAR_LOCK) {
            statusBarHeight = -1;
        }
    }

    /**
     * 使度量失效（下次访问时重新计算）
     */
    public static synchronized void markMetricsDirty(Context context) {
        MetricsEntry entry = getMetricsEntry(context);
        // Setting both flags makes the next updateMetrics recompute the size and the window mode.
        entry.configDirty = true;
        entry.metricsDirty = true;
    }

    /**
     * 移除度量条目
     */
    public static void removeMetricsEntry(Context context) {
        // Uses the same Resources hash key as getMetricsEntry; a later lookup for that context
        // creates a fresh dirty entry.
        int key = context.getResources().hashCode();
        metricsCache.remove(key);
    }

    /**
     * 更新度量信息（当 force=true 也会刷新）
     */
    public static void updateMetrics(
        Context context,
        MetricsEntry entry,
        Configuration newConfig,
        boolean force) {
        if (entry == null) {
            return;
        }
        if (entry.metricsDirty || force) {
            // A non-null newConfig takes priority over the live window metrics as the size source.
            if (newConfig != null) {
                updateFromConfiguration(newConfig, entry);
            } else {
                refreshWindowMetrics(context, entry);
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Window window = activity.getWindow();
                if (window != null) {
                    boolean update = false;

                    // Explicit window layout sizes of 0 or more override the measured size;
                    // MATCH_PARENT and WRAP_CONTENT are negative and leave it alone.
                    if (window.getAttributes().width >= 0
                        && entry.size.x != window.getAttributes().width) {
                        entry.size.x = window.getAttributes().width;
                        update = true;
                    }
                    if (window.getAttributes().height >= 0
                        && entry.size.y != window.getAttributes().height) {
                        entry.size.y = window.getAttributes().height;
                        update = true;
                    }

                    if (update) {
                        Configuration cfg = newConfig != null ? newConfig :
                                            context.getResources()
                                                .getConfiguration();
                        // Example: densityDpi 440 gives density 2.75; the dp size and dpIndex are
                        // recomputed only when a window attribute changed the pixel size.
                        float density = cfg.densityDpi / 160f;
                        int dpWidth = DimensionUtils.toDensityPixels(density, entry.size.x);
                        int dpHeight = DimensionUtils.toDensityPixels(density, entry.size.y);
                        entry.dpSize.set(dpWidth, dpHeight);
                        int dpIndex = MetricsEntry.windowType(dpWidth, dpHeight);
                        entry.dpIndex = dpIndex;
                    }
                }
            }
        }
        // Runs after the size step so that updateWindowMode sees the new size; a forced update
        // reclassifies even when configDirty is false.
        if (entry.configDirty || force) {
            updateWindowMode(context, entry);
        }
    }

    /**
     * 根据窗口/屏幕比例判定窗口模式并更新 windowFlags
     */
    public static void updateWindowMode(Context context, MetricsEntry entry) {
        if (entry.metricsDirty) {
            refreshWindowMetrics(context, entry);
        }
        Point screenSize = getScreenSize(context);
        Configuration cfg = context.getResources().getConfiguration();
        float ratioX = (entry.size.x + 0.0f) / screenSize.x;
        float ratioY = (entry.size.y + 0.0f) / screenSize.y;
        // Freeform mode is detected by searching the Configuration's text form for the windowing
        // mode field.
        boolean isFreeform = cfg.toString().contains("mWindowingMode=freeform");
        // Freeform counts only when the window is at most 90 percent of the screen in width or
        // height; a full-size freeform window falls through to the share-based classes below.
        if (isFreeform && (ratioX <= 0.9f || ratioY <= 0.9f)) {
            // Example: a 1000 by 750 window gives height/width 0.75 and flags 0x00002003; a zero
            // width gives 0, which clears the freeform bit and lets the block below classify the
            // window.
            float ratio = entry.size.x != 0 ? 1.0f * entry.size.y / entry.size.x : 0.0f;
            if (ratio <= 0.0f) {
                entry.windowFlags = 0;
            } else if (0.74f <= ratio && ratio < 0.76f) {
                entry.windowFlags = 0x00002003;
            } else if (1.32f <= ratio && ratio < 1.34f) {
                entry.windowFlags = 0x00002002;
            } else if (1.76f <= ratio && ratio < 1.79f) {
                entry.windowFlags = 0x00002001;
            } else {
                entry.windowFlags = 0x00002004;
            }
        } else {
            // Clearing only the freeform bit is enough, because the block below then always
            // overwrites the whole value.
            entry.windowFlags &= ~0x00002000;
        }
        if ((entry.windowFlags & 0x00002000) == 0) {
            float ratio;
            // On a landscape screen the width share decides; on a portrait screen the height share
            // decides once the window spans at least 95 percent of the width. Example: a portrait
            // 1080 by 2400 screen with a 1080 by 1200 window gives 0.5 and flags 0x00001002.
            if (screenSize.x > screenSize.y) {
                ratio = (entry.size.x + 0.0f) / screenSize.x;
            } else {
                float p = (entry.size.x + 0.0f) / screenSize.x;
                ratio = p >= 0.95f ? (entry.size.y + 0.0f) / screenSize.y : p;
            }
            if (0 <= ratio && ratio < 0.40f) {
                entry.windowFlags = 0x00001001;
            } else if (0.40f <= ratio && ratio < 0.60f) {
                entry.windowFlags = 0x00001002;
            } else if (0.60f <= ratio && ratio < 0.80f) {
                entry.windowFlags = 0x00001003;
            } else {
                entry.windowFlags = 0;
            }
        }
        // configDirty is cleared here, but metricsDirty is cleared only by the two size refresh
        // methods.
        entry.configDirty = false;
    }

    /**
     * 使用原生 WindowMetrics 刷新 size/dp/密度
     */
    public static void refreshWindowMetrics(Context context, MetricsEntry entry) {
        // Reads the current window bounds; configDirty is left for updateWindowMode to clear.
        Point size = entry.size;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();
        size.x = bounds.width();
        size.y = bounds.height();
        Configuration cfg = context.getResources().getConfiguration();
        entry.density = cfg.densityDpi / 160f;
        entry.dpSize.set(
                DimensionUtils.toDensityPixels(entry.density, entry.size.x),
                DimensionUtils.toDensityPixels(entry.density, entry.size.y)
        );
        entry.dpIndex = MetricsEntry.windowType(entry.dpSize.x, entry.dpSize.y);
        entry.metricsDirty = false;
    }

    /**
     * 根据 Configuration 更新（换算像素与 dp）
     */
    public static void updateFromConfiguration(Configuration cfg, MetricsEntry entry) {
        if (densityConfig == null) {
            densityConfig = new ScaleConfig(cfg);
        }
        float base = cfg.densityDpi;
        float totalDensity = base / 160f;
        // This is the same scale factor as in getSmallestScreenWidth; with densityConfig.scale
        // equal to densityDpi it is 1, and dpSize equals screenWidthDp and screenHeightDp.
        float scaleFactor = densityConfig.scale * 1f / base;
        // entry.density keeps the unscaled densityDpi/160 value, while the pixel size uses the
        // scaled density.
        entry.density = totalDensity;
        float scaledDensity = totalDensity * scaleFactor;
        entry.size.set(
                DimensionUtils.toScreenPixels(scaledDensity, cfg.screenWidthDp),
                DimensionUtils.toScreenPixels(scaledDensity, cfg.screenHeightDp)
        );
        entry.dpSize.set(
                Math.round(cfg.screenWidthDp * scaleFactor),
                Math.round(cfg.screenHeightDp * scaleFactor)
        );
        entry.dpIndex = MetricsEntry.windowType(entry.dpSize.x, entry.dpSize.y);
        entry.metricsDirty = false;
    }
}
