// Stand-in for the analytics app's provider (content://com.miui.analytics.OneTrackProvider) that the
// tracker asks for an app's monitor config (/monitorConfig) and crash-log upload config
// (/crashLogConfig). A test registers it with Robolectric.setupContentProvider and gives it the
// configs it holds for each app.
package com.miui.analytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers a query of /monitorConfig or /crashLogConfig with appId, pkg and sign (hex SHA-256 of
 * the path, pkg and appId) by one row whose column 0 is the config held for that app; a request
 * with a wrong sign, or for an app with no config, gets no row.
 */
public final class OneTrackProvider extends ContentProvider {
    /** Configs by "<path>/<appId>". */
    public static final Map<String, String> configs = new ConcurrentHashMap<>();
    /** Queries answered with a row. */
    public static volatile int answered;

    public static void putConfig(String path, String appId, String config) {
        configs.put(path + "/" + appId, config);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getLastPathSegment();
        String appId = uri.getQueryParameter("appId");
        String pkg = uri.getQueryParameter("pkg");
        MatrixCursor cursor = new MatrixCursor(new String[]{"config"});
        String config = configs.get(path + "/" + appId);
        if (config != null && sha256(path + pkg + appId).equals(uri.getQueryParameter("sign"))) {
            cursor.addRow(new Object[]{config});
            answered++;
        }
        return cursor;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
