package androidx.databinding;

import ai.resource.LocalResource;
import ai.resource.FileResource;
import ai.resource.PathResource;
import ai.resource.PluginResource;
import ai.runtime.Logger;
import android.content.Context;
import app.ai.callback.DbExecutor;
import app.crashlog.MonitorConfigManager;
import app.database.MonitorTask;
import com.xiaomi.aiservice.configuration.base.ResType;
import install.Install;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kotlin.Pair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The monitor stats recorder: counts an event of an app at a stage ("tr" tracked, "ch" checked,
 * "bu" build failed, "do" dropped) with its reason into app_stats and event_stats, on the db
 * thread. Also the resource installer's file work: e installs, c and a open or close to other
 * apps, b deletes.
 */
public final class f_2 {
    public static void g(int count, String appId, String eventName, String stage, String reason) {
        // Only while the app's monitor config asks for stats.
        if (MonitorConfigManager.getInstance().shouldRecordAppStats(appId)) {
            DbExecutor.post(new MonitorTask(count, appId, stage, reason, eventName));
        }
    }

    /**
     * Installs a downloaded resource under root/<type>/<id>/<version>: a zip (plugin, library,
     * model) is unpacked there, a plain file copied. Gives the installed resource, or null and
     * 11001 (no downloaded file), 11002 (unpack or copy failed).
     */
    public static Pair<LocalResource, Integer> e(String root, Install info) {
        File source = new File(info.getFilePath());
        if (!source.isFile()) {
            Logger.error("ResourceInstaller", "install " + info + " file missing: " + source);
            return new Pair<>(null, 11001);
        }
        File dir = new File(root, info.getType().dirName() + "/" + info.getId() + "/" + info.getVersion());
        delete(dir);
        dir.mkdirs();
        File target = new File(dir, info.getFileName());
        try {
            if (info.getType() == ResType.FILE) {
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            } else {
                unzip(source, dir);
            }
        } catch (IOException e) {
            Logger.error("ResourceInstaller", "install " + info + " failed: " + e.getMessage());
            delete(dir);
            return new Pair<>(null, 11002);
        }
        LocalResource resource;
        if (info.getType() == ResType.FILE) {
            FileResource file = new FileResource();
            file.setFileName(info.getFileName());
            file.setFilePath(target.getPath());
            file.setFileSize(target.length());
            resource = file;
        } else {
            resource = info.getType() == ResType.PLUGIN ? new PluginResource() : new PathResource();
            try {
                resource.parseJson(new JSONObject().put("path", dir.getPath()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        resource.setType(info.getType());
        resource.setResourceId(info.getId());
        resource.setVersion(info.getVersion());
        return new Pair<>(resource, 0);
    }

    /** Opens a directory or file to other apps (shared 1: readable, enterable) or closes it to them. */
    public static void c(File file, int shared) {
        boolean open = shared == 1;
        boolean directory = file.isDirectory();
        if (!open) {
            file.setReadable(false, false);
            if (directory) file.setExecutable(false, false);
        }
        file.setReadable(true, !open);
        if (directory) file.setExecutable(true, !open);
    }

    /** c over the whole tree at path; 0 when done, 11008 when the path does not exist. */
    public static int a(int shared, String path) {
        File root = new File(path);
        if (!root.exists()) return 11008;
        walk(root, shared);
        return 0;
    }

    /** Deletes an installed resource's files; 0 when they are gone, 11007 when some stay. */
    public static int b(Context context, LocalResource resource) {
        File path = new File(resource.getPath());
        // A file resource lives alone in its version directory.
        File dir = path.isFile() ? path.getParentFile() : path;
        delete(dir);
        return dir != null && dir.exists() ? 11007 : 0;
    }

    private static void walk(File file, int shared) {
        c(file, shared);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) walk(child, shared);
        }
    }

    private static void delete(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            String base = dir.getCanonicalPath();
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                String path = out.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream stream = new FileOutputStream(out)) {
                    copy(in, stream);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    }
}
