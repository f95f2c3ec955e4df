/*
 * Holds the upload intervals in ms. getInstance builds the singleton once and loads them. refresh
 * replaces the whole list from the stored "upload_intervals" JSON array, and falls back to the
 * defaults when nothing is stored or the array cannot be parsed.
 */
package app.config;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.OneTrackUtil;

/**
 * Upload intervals in ms, indexed by event priority + 1 (ConfigProvider.getUploadInterval). They
 * come from the "upload_intervals" preference (a JSON array) when one was stored.
 */
public final class UploadConfig {
    public static volatile UploadConfig instance;
    private static final List<Integer> DEFAULTS = Arrays.asList(0, 60000, 30000, 10000);
    /**
     * Replaced as a whole through a volatile reference, so readers see either the old list or the
     * new one, never a half-filled one.
     */
    private static volatile List<Integer> intervals = DEFAULTS;

    public static UploadConfig getInstance() {
        if (instance == null) {
            synchronized (UploadConfig.class) {
                if (instance == null) {
                    instance = new UploadConfig();
                    refresh();
                }
            }
        }
        return instance;
    }

    public static List<Integer> getUploadIntervals() {
        return intervals;
    }

    public static void refresh() {
        try {
            String stored = OneTrackUtil.getPrefString("upload_intervals");
            if (stored == null || stored.isEmpty()) {
                intervals = DEFAULTS;
                return;
            }
            JSONArray array = new JSONArray(stored);
            List<Integer> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // getInt throws on an entry that is not a number, and the catch then restores the
                // defaults. For example "[0,5000]" loads [0, 5000], while "[0,"x"]" loads the
                // defaults.
                loaded.add(array.getInt(i));
            }
            intervals = loaded;
        } catch (Exception e) {
            OneTrackUtil.logWarn("UploadConfig", "refresh error: " + e.getMessage());
            intervals = DEFAULTS;
        }
    }
}
