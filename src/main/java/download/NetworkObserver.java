/*
 * Forwards content-change notifications to a MiDownloadReceiver. Each change first sets the
 * receiver's receivedBroadcast flag and then calls dispatchChanges(false), so the dispatch can
 * already see the flag.
 */
package download;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.xiaomi.taiyi.download.core.MiDownloadReceiver;

/**
 * Passes content changes to the MiDownloadReceiver on the thread of the given handler.
 */
public final class NetworkObserver extends ContentObserver {
    public final MiDownloadReceiver manager;

    public NetworkObserver(MiDownloadReceiver networkMonitor, Handler handler) {
        super(handler);
        this.manager = networkMonitor;
    }

    @Override
    public final void onChange(boolean z, Uri uri) {
        super.onChange(z, uri);
        this.manager.receivedBroadcast = true;
        this.manager.dispatchChanges(false);
    }
}
