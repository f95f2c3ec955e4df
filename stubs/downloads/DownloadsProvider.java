// Stand-in for the system downloads provider (another app, authority "downloads",
// content://downloads/my_downloads) that MiDownloadReceiver queues files with. It keeps the rows in
// SQLite with the columns the app reads, fetches each URL over HTTP into the file its hint names
// (resuming with a Range request after a pause), notifies observers of each change and sends
// android.intent.action.DOWNLOAD_COMPLETE with extra_download_id at the end. Network-type limits
// are not applied. Registered by the tests (Robolectric.setupContentProvider), not the manifest.
package downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadsProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    private static final String TABLE = "downloads";
    private static final List<String> COLUMNS = Arrays.asList("uri", "_data", "mediaprovider_uri", "destination",
            "title", "description", "status", "hint", "mimetype", "total_bytes", "lastmod", "current_bytes",
            "allow_write", "errorMsg", "control", "allowed_network_types", "notificationpackage", "visibility",
            "is_visible_in_downloads_ui", "scanned", "deleted");
    private SQLiteOpenHelper helper;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ConcurrentHashMap<Long, Future<?>> running = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        // The helper is given no database name, so the rows live only in memory and are gone when
        // the provider is created again; the system provider keeps them in a database file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
                        + " mediaprovider_uri TEXT, destination INTEGER, title TEXT, description TEXT,"
                        + " status INTEGER DEFAULT 190, hint TEXT, mimetype TEXT, total_bytes INTEGER DEFAULT -1,"
                        + " lastmod INTEGER, current_bytes INTEGER DEFAULT 0, allow_write INTEGER DEFAULT 0,"
                        + " errorMsg TEXT, control INTEGER DEFAULT 0, allowed_network_types INTEGER DEFAULT -1,"
                        + " notificationpackage TEXT, visibility INTEGER, is_visible_in_downloads_ui INTEGER,"
                        + " scanned INTEGER, deleted INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Insert makes no permission or destination checks here, unlike the system provider, which
     * rejects callers and values it does not allow.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = known(values);
        String hint = values.getAsString("hint");
        if (hint != null) row.put("_data", Uri.parse(hint).getPath());
        row.put("status", 190);
        row.put("lastmod", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        start(id);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /** A pause (control 1) stops the transfer; setting a row back to pending (190) resumes it. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Set<Long> ids = ids(selection, selectionArgs);
        ContentValues row = known(values);
        row.put("lastmod", System.currentTimeMillis());
        int count = helper.getWritableDatabase().update(TABLE, row, selection, selectionArgs);
        for (long id : ids) {
            Integer control = values.getAsInteger("control");
            Integer status = values.getAsInteger("status");
            if (control != null && control == 1) stop(id);
            else if (status != null && status == 190) start(id);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        for (long id : ids(selection, selectionArgs)) {
            stop(id);
            String path = string(id, "_data");
            if (path != null) new File(path).delete();
        }
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        changed();
        return count;
    }

    /**
     * Always null here, while the system provider answers vnd.android.cursor.dir/download for the
     * list and vnd.android.cursor.item/download for a single row.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void start(long id) {
        stop(id);
        running.put(id, workers.submit(() -> fetch(id)));
    }

    private void stop(long id) {
        Future<?> worker = running.remove(id);
        if (worker != null) worker.cancel(true);
    }

    /** Fetches the row's URL into its file, from the bytes already there on. */
    private void fetch(long id) {
        String url = string(id, "uri");
        String path = string(id, "_data");
        File file = new File(path == null ? "" : path);
        long have = file.isFile() ? file.length() : 0L;
        int status;
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) {
                status = code;
                error = connection.getResponseMessage();
            } else {
                if (code == 200) have = 0;
                long length = connection.getContentLengthLong();
                long total = length < 0 ? -1 : length + have;
                set(id, 192, have, total, null);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    long last = 0;
                    while ((read = in.read(buffer)) > 0) {
                        if (Thread.currentThread().isInterrupted()) return;
                        out.write(buffer, 0, read);
                        have += read;
                        if (System.currentTimeMillis() - last > 200) {
                            set(id, 192, have, total, null);
                            last = System.currentTimeMillis();
                        }
                    }
                }
                status = 200;
            }
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted()) return;
            // Any failure, whatever its cause, ends as 495 here; the system provider picks among
            // several error statuses by cause.
            status = 495;
            error = e.getMessage();
        }
        running.remove(id);
        set(id, status, have, status == 200 ? have : -1, error);
        String pkg = string(id, "notificationpackage");
        Intent done = new Intent("android.intent.action.DOWNLOAD_COMPLETE").putExtra("extra_download_id", id);
        if (pkg != null) done.setPackage(pkg);
        getContext().sendBroadcast(done);
    }

    private void set(long id, int status, long current, long total, String error) {
        ContentValues row = new ContentValues();
        row.put("status", status);
        row.put("current_bytes", current);
        if (total >= 0) row.put("total_bytes", total);
        row.put("errorMsg", error);
        row.put("lastmod", System.currentTimeMillis());
        helper.getWritableDatabase().update(TABLE, row, "_id = ?", new String[]{String.valueOf(id)});
        changed();
    }

    private String string(long id, String column) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Set<Long> ids(String selection, String[] selectionArgs) {
        Set<Long> ids = new HashSet<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"_id"}, selection,
                selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        return ids;
    }

    private static ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        for (String key : values.keySet()) {
            if (COLUMNS.contains(key)) row.putObject(key, values.get(key));
        }
        return row;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
