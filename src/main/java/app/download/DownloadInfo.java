/*
 * Mutable holder for one download's headers, status, size, URIs, visibility, MIME type and allowed
 * network types; it has no behavior.
 */
package app.download;

import android.net.Uri;

import java.util.ArrayList;

public final class DownloadInfo {
    public ArrayList requestHeaders;
    public boolean scanned;
    public int status;
    public long totalBytes;
    public boolean deleted;
    public Uri uri;
    public Uri destinationUri;
    public boolean hidden;
    public int visibility;
    public String mimeType;
    public int allowedNetworkTypes;
}
