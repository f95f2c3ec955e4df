/*
 * Holds the state of a download client: a shared default instance and an executor, both created
 * lazily on first access. It also holds the context and the downloader, assigned after
 * construction, and a concurrent map of requests keyed by string. The callback and state listener
 * are built in the constructor and bound to this instance.
 */
package com.xiaomi.taiyi.sdk.download;

import android.content.Context;

import com.xiaomi.taiyi.sdk.transfer.data.AIRequest;

import com.xiaomi.aiservice.download.ServiceHolder;

import app.ai.track.ValueProvider;
import ai.connect.ServiceCallback;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DownloadService {
    public static final Lazy defaultInstance = LazyKt.lazy(new ValueProvider(9));
    public final ServiceCallback callback;
    public Context context;
    public ServiceHolder downloader;
    public final Lazy lazyExecutor = LazyKt.lazy(new ValueProvider(10));
    public final DownloadStateListener listener;
    /**
     * ConcurrentHashMap allows reads and updates from several threads without outside locking; it
     * rejects null keys and values.
     */
    public final ConcurrentHashMap<String, AIRequest> tasks = new ConcurrentHashMap<>();

    public DownloadService() {
        // Both the callback and the listener receive this instance, so they can reach its fields
        // later.
        ServiceCallback serviceCallback = new ServiceCallback(1, this);
        this.callback = serviceCallback;
        this.listener = new DownloadStateListener(this);
    }
}
