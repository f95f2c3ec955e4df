package androidx.room;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

import app.crashlog.CrashLogConfigManager;
import app.crashlog.MonitorConfigManager;
import app.database.IntArrayPair;
import app.log.CompatDelegate;

/**
 * The connection to an id provider's service: the binder it gets is put into its owner's one-slot
 * queue, where the caller waits for it. kind says which owner and field hold that queue.
 */
public final class BinderQueueConnection implements ServiceConnection {
    public final int kind;
    public final Object owner;

    public BinderQueueConnection(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    private LinkedBlockingQueue queue() {
        switch (kind) {
            case 2:
            case 8:
                return (LinkedBlockingQueue) ((CrashLogConfigManager) owner).appId;
            case 4:
                return (LinkedBlockingQueue) ((CompatDelegate) owner).secondary;
            case 5:
            case 6:
                return (LinkedBlockingQueue) ((MonitorConfigManager) owner).storage;
            default:
                return (LinkedBlockingQueue) ((IntArrayPair) owner).queue;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            queue().offer(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
