package app.ai.callback;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.context.AppUtil;
import app.log.ExecutorUtil;
import app.log.OneTrackUtil;
import app.runtime.TrackCallback;
import app.tasks.TaskRunner;

/**
 * Network-access gate of the tracker. While it is off, network events are appended to
 * "onetrack_netaccess_&lt;date&gt;" files (TaskRunnable 6); once it is switched on they are read
 * back and replayed to the tracker's callback (TaskRunner 11).
 */
public abstract class FeatureGate {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    public static volatile boolean enabled;
    public static volatile boolean uploading;
    /** The tracker given to init, when it takes replayed events. */
    public static volatile Object tracker;

    public static void init(Object owner) {
        tracker = owner;
        enabled = OneTrackUtil.getPrefLong("network_access_enabled") == 1;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Stores the switch; switching on replays what was cached while it was off. */
    public static void setEnabled(boolean value) {
        boolean was = enabled;
        enabled = value;
        OneTrackUtil.putPrefLong("network_access_enabled", value ? 1 : 0);
        if (value && !was && tracker instanceof TrackCallback && !uploading) {
            ExecutorUtil.execute(new TaskRunner(11, tracker));
        }
    }

    public static void setUploading(boolean value) {
        uploading = value;
    }

    public static File cacheDir() {
        return new File(AppUtil.getSafeContext().getFilesDir(), "onetrack_netaccess");
    }

    /** Appends one event as a JSON line. */
    public static void saveData(String eventName, String data, File file) throws Exception {
        JSONObject line = new JSONObject();
        line.put("eventName", eventName);
        line.put("data", data);
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(line.toString());
            writer.write("\n");
        } finally {
            writer.close();
        }
    }

    /** Reads every cached event, oldest file first, and deletes the files read. */
    public static synchronized List<JSONObject> loadCachedEvents() {
        List<JSONObject> events = new ArrayList<>();
        File[] files = cacheDir().listFiles();
        if (files == null) {
            return events;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().startsWith("onetrack_netaccess_")) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        events.add(new JSONObject(line));
                    }
                }
            } catch (Exception e) {
                OneTrackUtil.logError("NetworkAccessManager", "read cache error: " + e.getMessage());
            }
            file.delete();
        }
        return events;
    }
}
