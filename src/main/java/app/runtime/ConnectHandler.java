/*
 * Routes Android Handler messages to one of two behaviours chosen at construction. The
 * looper-and-callback constructor (type 0) maps what codes 1–5 to connect, reconnect, disconnect,
 * a reconnect only while PendingEventStore still counts events, and a reset of the rebind state.
 * The no-argument constructor (type 1) treats messages as dialog button clicks or dismissals.
 */
package app.runtime;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ai.callback.PendingEventStore;
import app.log.OneTrackUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectHandler extends Handler {
    /**
     * Type 0 stores the callback weakly, so the handler does not keep it alive. Type 1 leaves this
     * null, so a caller must assign the dialog before it sends button messages.
     */
    public WeakReference<?> managerRef;
    public final int handlerType;

    public ConnectHandler() {
        super();
        this.handlerType = 1;
    }

    public ConnectHandler(Looper looper, ConnectCallback connectCallback) {
        super(looper);
        this.handlerType = 0;
        this.managerRef = new WeakReference<>(connectCallback);
    }

    @Override
    public final void handleMessage(Message message) {
        switch (this.handlerType) {
            case 0:
                super.handleMessage(message);
                // If the callback has been collected, every message is dropped without effect.
                ConnectCallback connectCallback = (ConnectCallback) this.managerRef.get();
                if (connectCallback != null) {
                    if (message.what == 1) {
                        connectCallback.connect();
                    } else if (message.what == 2) {
                        connectCallback.reconnect();
                    } else if (message.what == 3) {
                        connectCallback.disconnect();
                    } else if (message.what == 4) {
                        // Reconnects only when the pending-event counter is above zero, so an
                        // empty store leaves the connection alone.
                        long remain = ((AtomicLong) PendingEventStore.getInstance().remainCount).get();
                        OneTrackUtil.logWarn("ServiceConnectManager", "handleMessage, db remain: " + remain);
                        if (remain > 0) {
                            connectCallback.reconnect();
                        }
                    } else if (message.what == 5) {
                        connectCallback.sslConfig = 10000;
                        // Cancels any queued what-4 checks so none of them runs after this reset.
                        connectCallback.handler.removeMessages(4);
                        OneTrackUtil.putPrefLong("last_rebind_time", 0L);
                    }
                }
                return;
            default:
                switch (message.what) {
                    // These are the DialogInterface button ids (positive -1, negative -2, neutral
                    // -3): obj must be the click listener, and managerRef supplies the dialog.
                    case -3:
                    case -2:
                    case -1:
                        ((DialogInterface.OnClickListener) message.obj).onClick((DialogInterface) this.managerRef.get(), message.what);
                        return;
                    case 0:
                    default:
                        return;
                    case 1:
                        ((DialogInterface) message.obj).dismiss();
                        return;
                }
        }
    }
}
