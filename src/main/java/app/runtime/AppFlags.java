package app.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.context.AppUtil;
import app.log.OneTrackUtil;

/**
 * The tracker's broadcast manager: once enabled and applied it passes network changes (message 10)
 * to its handler (MessageHandler mode 0), which starts uploads; screen changes (100/101) go to the
 * registered callbacks. It also carries the database open settings that a connection manager
 * reads (configuration, noFileLock, noProcessLock).
 */
public final class AppFlags {
    private static volatile AppFlags instance;
    public static volatile boolean screenReceiverRegistered;

    public volatile boolean enabled;
    public final AtomicBoolean receiverEnabled = new AtomicBoolean(false);
    public boolean adMonitorEnabled = true;
    public boolean uploadEnabled = true;
    public final CopyOnWriteArrayList<TrackCallback> callbacks = new CopyOnWriteArrayList<>();
    public final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
    public volatile MessageHandler handler;
    private boolean networkReceiverRegistered;

    public Object configuration;
    public boolean noFileLock;
    public boolean noProcessLock;

    public static AppFlags getInstance() {
        if (instance == null) {
            synchronized (AppFlags.class) {
                if (instance == null) {
                    instance = new AppFlags();
                }
            }
        }
        return instance;
    }

    /** Registers the network receiver once, when enabled. */
    public synchronized void apply() {
        Context context = AppUtil.getSafeContext();
        if (!enabled || networkReceiverRegistered || context == null) {
            return;
        }
        handler = new MessageHandler(this, Looper.getMainLooper(), 0);
        try {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    handler.obtainMessage(10, intent).sendToTarget();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkReceiverRegistered = true;
        } catch (Exception e) {
            OneTrackUtil.logError("BroadcastManager", "register network receiver failed: " + e);
        }
    }

    /** No migrations are defined for the databases opened with these settings. */
    public void onMigrate(Object connection, int oldVersion, int newVersion) {
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
    }
}
