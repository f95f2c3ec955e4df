/*
 * Defines the content URI for the caller's own downloads, parsed once when the class loads;
 * BaseColumns supplies the _id column name.
 */
package app.download;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class DownloadsContract implements BaseColumns {
    public static final Uri myDownloadsUri;

    static {
        Uri.parse("content://downloads/all_downloads");
        Uri.parse("content://downloads/public_downloads");
        myDownloadsUri = Uri.parse("content://downloads/my_downloads");
    }
}
