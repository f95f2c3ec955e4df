package com.xiaomi.aiservice.download;

/**
 * Holds only a reference to its owning DownloadManager.
 */
public final class ServiceHolder extends Object {
    public final DownloadManager owner;

    public ServiceHolder(DownloadManager owner) {
        this.owner = owner;
    }
}
