/*
 * Holds the binder from an Android service binding so that a caller thread can block until
 * onServiceConnected delivers it, for at most 30 seconds. The connect callback stores the binder
 * under the object's lock and wakes any waiters, and the disconnect callback marks the connection
 * as dropped and clears the binder.
 */
package app.log;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class PlayServiceConnection implements ServiceConnection {
    public boolean disconnected = false;
    public IBinder binder;

    // Blocks up to 30 seconds until the service is connected
    public final IBinder waitForBinder() throws InterruptedException {
        IBinder iBinder = this.binder;
        if (iBinder != null) {
            return iBinder;
        }
        if (iBinder == null && !this.disconnected) {
            synchronized (this) {
                // Checking again under the lock skips the wait if the binder arrived after the
                // unlocked read above; notifyAll in onServiceConnected ends the wait early.
                if (this.binder == null) wait(30000L);
                if (this.binder == null) {
                    throw new InterruptedException("Not connect or connect timeout to google play service");
                }
            }
        }
        return this.binder;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        synchronized (this) {
            this.binder = iBinder;
            notifyAll();
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        this.disconnected = true;
        this.binder = null;
    }
}
