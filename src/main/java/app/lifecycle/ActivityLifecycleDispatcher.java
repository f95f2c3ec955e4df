/*
 * Receives Android activity lifecycle events and handles them in one of two modes fixed by the
 * constructor. In mode 0, each event copies the ArrayList held in target through collectCallbacks
 * and calls the same event on every entry in list order. In mode 1, target is an AutoDensityConfig
 * and only created and destroyed events reach it, while the other events are ignored. Mode 0
 * leaves target null, so it has to be set to an ArrayList before any event arrives; otherwise
 * locking on it throws NullPointerException.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

import miuix.autodensity.AutoDensityConfig;

public final class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    // 0: forwards to the callbacks list held in target; 1: target is an AutoDensityConfig
    public final int kind;
    /**
     * Untyped and non-final: an ArrayList of callbacks in mode 0, an AutoDensityConfig in mode 1,
     * and every method casts it according to kind.
     */
    public Object target;

    /**
     * Mode 0 starts with no list; target is assigned by the caller afterwards.
     */
    public ActivityLifecycleDispatcher() {
        this.kind = 0;
    }

    /**
     * Mode 1 keeps the AutoDensityConfig it is given and never changes it.
     */
    public ActivityLifecycleDispatcher(AutoDensityConfig target) {
        this.kind = 1;
        this.target = target;
    }

    private final void ignorePaused(Activity activity) {
    }

    private final void ignoreResumed(Activity activity) {
    }

    private final void ignoreSaveInstanceState(Activity activity, Bundle outInstanceState) {
    }

    private final void ignoreStarted(Activity activity) {
    }

    private final void ignoreStopped(Activity activity) {
    }

    // Copies the registered callbacks under the list's lock; null when there are none
    public Object[] collectCallbacks() {
        Object[] callbacks;
        // The lock is the list object itself, so the copy is consistent only with code that also
        // synchronizes on that same list when adding or removing callbacks.
        synchronized ((ArrayList) this.target) {
            // toArray returns a separate array, so callbacks added or removed during a dispatch do
            // not change the loop already running; an empty list yields null rather than a
            // zero-length array.
            callbacks = ((ArrayList) this.target).size() > 0 ? ((ArrayList) this.target).toArray() : null;
        }
        return callbacks;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle outInstanceState) {
        switch (this.kind) {
            case 0:
                // The callbacks run after the lock is released, so a callback may change the list
                // without blocking on it.
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    // Entries are cast to ActivityLifecycleCallbacks, so anything else stored in
                    // the list throws ClassCastException when it is reached.
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityCreated(activity, outInstanceState);
                    }
                }
                return;
            // Any kind other than 0 counts as mode 1, so target must be an AutoDensityConfig here.
            default:
                ((AutoDensityConfig) this.target).processOnActivityCreated(activity);
                return;
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        switch (this.kind) {
            case 0:
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityDestroyed(activity);
                    }
                }
                return;
            // Mode 1 passes the destroyed activity on, pairing with the created call above.
            default:
                ((AutoDensityConfig) this.target).processOnActivityDestroyed(activity);
                return;
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        switch (this.kind) {
            case 0:
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityPaused(activity);
                    }
                }
                return;
            // Mode 1 does nothing for pause; resume, save, start and stop below are ignored the
            // same way.
            default:
                return;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        switch (this.kind) {
            case 0:
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityResumed(activity);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outInstanceState) {
        switch (this.kind) {
            case 0:
                // The same Bundle instance goes to every callback in turn, so values written by
                // earlier callbacks are visible to later ones.
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i])
                                .onActivitySaveInstanceState(activity, outInstanceState);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        switch (this.kind) {
            case 0:
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityStarted(activity);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        switch (this.kind) {
            case 0:
                Object[] callbacks = collectCallbacks();
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.length; i++) {
                        ((Application.ActivityLifecycleCallbacks) callbacks[i]).onActivityStopped(activity);
                    }
                }
                return;
            default:
                return;
        }
    }
}
