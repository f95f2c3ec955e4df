/*
 * Wraps a downloads cursor so reads return derived values: status comes back through
 * translateStatus, reason is computed from the raw status, local_filename throws unless allowed,
 * and local_uri is built from destination, _id and the filename. getInt narrows getLong, so both
 * accessors give the same rewritten numbers. Internal lookups call the superclass getters so they
 * read the stored values untouched.
 */
package app.download;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class DownloadCursorWrapper extends CursorWrapper {
    /**
     * Base content URI; for destinations other than 0, 4 and 6, local_uri is this URI with the
     * row's _id appended, so _id 42 ends in /42.
     */
    public final Uri baseUri;
    /**
     * When false, asking getString for local_filename throws SecurityException.
     */
    public final boolean allowLocalFilename;

    public DownloadCursorWrapper(Cursor cursor, Uri uri, boolean allowLocalFilename) {
        super(cursor);
        this.baseUri = uri;
        this.allowLocalFilename = allowLocalFilename;
    }

    // Maps an internal download status code to the public status flags.
    public static int translateStatus(int i) {
        // For example, 190 gives 1, 192 gives 2, 193 to 196 and 198 give 4, 200 gives 8, and any
        // other code, 199 and 470 included, gives 16.
        switch (i) {
            case 190:
                return 1;
            case 192:
                return 2;
            case 193:
            case 194:
            case 195:
            case 196:
                return 4;
            case 198:
                return 4;
            case 200:
                return 8;
            case 470:
                return 16;
            default:
                return 16;
        }
    }

    @Override
    public final int getInt(int i) {
        return (int) getLong(i);
    }

    @Override
    public final long getLong(int i) {
        if (getColumnName(i).equals("reason")) {
            // The status is read raw with super.getInt, because this class's getInt would return
            // the translated value and the code lookups below would then never match.
            int translateStatus = translateStatus(super.getInt(getColumnIndex("status")));
            if (translateStatus != 4) {
                // Only statuses translating to 4 or 16 carry a reason, so 190 or 200 read as
                // reason 0.
                if (translateStatus != 16) {
                    return 0L;
                }
                int status = super.getInt(getColumnIndex("status"));
                // Codes 400 to 487 and 500 to 599 pass through unchanged, except 470: status 404
                // gives reason 404, while 470 falls to the switch and gives 1100.
                if (status != 470 && ((400 <= status && status < 488) || (500 <= status && status < 600))) {
                    return status;
                }
                switch (status) {
                    case 198:
                        return 1006L;
                    case 199:
                        return 1007L;
                    case 470:
                        return 1100L;
                    case 488:
                        return 1009L;
                    case 489:
                        return 1008L;
                    default:
                        switch (status) {
                            case 492:
                                return 1001L;
                            case 493:
                            case 494:
                                return 1002L;
                            case 495:
                                return 1004L;
                            case 496:
                            default:
                                return 1000L;
                            case 497:
                                return 1005L;
                            case 498:
                                return 1000L;
                        }
                }
            } else {
                // Each raw code translating to 4 maps to its own reason, for example 195 to 2 and
                // 198 to 6.
                switch (super.getInt(getColumnIndex("status"))) {
                    case 193:
                        return 5L;
                    case 194:
                        return 1L;
                    case 195:
                        return 2L;
                    case 196:
                        return 3L;
                    case 197:
                    default:
                        return 4L;
                    case 198:
                        return 6L;
                }
            }
        } else if (getColumnName(i).equals("status")) {
            return translateStatus(super.getInt(getColumnIndex("status")));
        } else {
            return super.getLong(i);
        }
    }

    @Override
    public final String getString(int i) {
        String columnName = getColumnName(i);
        if (TextUtils.equals(columnName, "local_filename")) {
            if (this.allowLocalFilename) {
                return super.getString(i);
            }
            throw new SecurityException("COLUMN_LOCAL_FILENAME is deprecated; use ContentResolver.openFileDescriptor() instead");
        } else if (!TextUtils.equals(columnName, "local_uri")) {
            return super.getString(i);
        } else {
            long destination = getLong(getColumnIndex("destination"));
            if (destination != 4 && destination != 0 && destination != 6) {
                return ContentUris.withAppendedId(this.baseUri, getLong(getColumnIndex("_id"))).toString();
            }
            // super.getString bypasses the allowLocalFilename check, so local_uri works either
            // way; a null filename gives a null local_uri.
            String string = super.getString(getColumnIndex("local_filename"));
            if (string == null) {
                return null;
            }
            return Uri.fromFile(new File(string)).toString();
        }
    }
}
