package com.xiaomi.aiservice.download;

/**
 * Holds only a reference to its owning DownloadManager2.
 */
public final class ServiceHolder extends Object {
    public final DownloadManager2 owner;

    public ServiceHolder(DownloadManager2 owner) {
        this.owner = owner;
    }
}
