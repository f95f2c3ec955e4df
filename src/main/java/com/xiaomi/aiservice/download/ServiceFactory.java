/*
 * Lazy factory for download-side components, picked by type: 0 gives a SceneDownloadManager, 1 a
 * DownloadEventListener subscribed to the NETWORK event only, and any other value a ServiceHolder.
 * Each gets the owning DownloadManager.
 */
package com.xiaomi.aiservice.download;

import com.xiaomi.aiservice.daemon.base.EventId;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class ServiceFactory implements Function0 {
    public final int type;
    public final DownloadManager owner;

    public ServiceFactory(DownloadManager downloadManager2, int i) {
        this.type = i;
        this.owner = downloadManager2;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return new SceneDownloadManager(this.owner);
            case 1:
                return new DownloadEventListener(this.owner, SetsKt.mutableSetOf(new EventId[]{EventId.NETWORK}));
            default:
                return new ServiceHolder(this.owner);
        }
    }
}
