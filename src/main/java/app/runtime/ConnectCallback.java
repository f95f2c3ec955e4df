/*
 * Binds to a service through its Intent and keeps the binder it gets, with retries queued on its
 * own handler thread when binding fails or the service drops. The bound flag guards connect and
 * disconnect, so bindService and unbindService each run at most once per binding.
 */
package app.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.HandlerThread;
import android.os.IBinder;

import app.log.OneTrackUtil;

/**
 * Keeps a binding to the service that pending events are handed to. Its handler (ConnectHandler)
 * runs the connect (1), reconnect (2) and disconnect (3) commands; while events remain, a check (4)
 * is repeated every sslConfig ms and rebinds.
 */
public final class ConnectCallback implements ServiceConnection {
    public final Context context;
    public final Intent serviceIntent;
    public final ConnectHandler handler;
    public int sslConfig = 10000;
    public volatile IBinder binder;
    private boolean bound;

    public ConnectCallback(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
        HandlerThread thread = new HandlerThread("onetrack_service_connect");
        thread.start();
        this.handler = new ConnectHandler(thread.getLooper(), this);
    }

    public synchronized void connect() {
        if (bound) {
            return;
        }
        try {
            // If bindService returns false or throws, bound stays false.
            bound = context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            OneTrackUtil.logWarn("ServiceConnectManager", "bind failed: " + e);
        }
        if (!bound) {
            // After a failed bind, check 4 is queued to run after sslConfig ms, 10000 by default.
            handler.sendEmptyMessageDelayed(4, sslConfig);
        }
    }

    public synchronized void disconnect() {
        if (bound) {
            bound = false;
            // The binder is cleared before unbinding, so readers see null as soon as the binding
            // is given up.
            binder = null;
            try {
                context.unbindService(this);
            } catch (Exception e) {
                OneTrackUtil.logWarn("ServiceConnectManager", "unbind failed: " + e);
            }
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
        // When the service drops, bound stays true, so connect alone would return early; reconnect
        // calls disconnect first for this reason.
        handler.sendEmptyMessageDelayed(4, sslConfig);
    }
}
