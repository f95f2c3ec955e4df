/*
 * Relays component callback events in one of two modes chosen by the constructor. Mode 0 treats
 * owner as an ArrayList of ComponentCallbacks and uses dispatch to hand each entry to a Consumer
 * that performs the event. Mode 1 treats owner as a DialogRootView: a configuration change sets
 * its a flag, passes the configuration on and then requests a layout, while low-memory events do
 * nothing.
 */
package app.lifecycle;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import app.tasks.TaskRunner;

import java.util.ArrayList;

import miuix.appcompat.internal.widget.DialogRootView;

public final class ComponentCallbacksDispatcher implements ComponentCallbacks {

    // 0: forwards to the callbacks list held in owner; 1: owner is a DialogRootView
    public final int kind;
    /**
     * Untyped and non-final: an ArrayList in mode 0, left null by the no-argument constructor, or
     * a DialogRootView in mode 1.
     */
    public Object owner;

    public ComponentCallbacksDispatcher() {
        this.kind = 0;
    }

    public ComponentCallbacksDispatcher(DialogRootView owner) {
        this.kind = 1;
        this.owner = owner;
    }

    private final void ignoreLowMemory() {
    }

    public void dispatch(Consumer consumer) {
        int size;
        ComponentCallbacks[] componentCallbacksArr;
        int i;
        // Snapshot the callbacks under the lock, then call them outside it
        synchronized (this) {
            ArrayList arrayList = (ArrayList) this.owner;
            // A null or empty list returns at once and the consumer is never called, so mode 0
            // works before a list is assigned.
            if (arrayList == null || arrayList.isEmpty()) {
                return;
            }
            size = ((ArrayList) this.owner).size();
            componentCallbacksArr = new ComponentCallbacks[size];
            ((ArrayList) this.owner).toArray(componentCallbacksArr);
            i = 0;
        }
        for (; i < size; i++) {
            // Entries are visited in list order; an exception from one consumer call stops the
            // rest from running.
            consumer.accept(componentCallbacksArr[i]);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        switch (this.kind) {
            case 0:
                dispatch(callbacks -> ((ComponentCallbacks) callbacks).onConfigurationChanged(configuration));
                return;
            default:
                DialogRootView dialogRootView = (DialogRootView) this.owner;
                dialogRootView.a = true;
                dialogRootView.onConfigurationChanged(configuration);
                Handler handler = dialogRootView.getHandler();
                // With no handler, neither the direct layout request nor the post happens.
                if (handler != null) {
                    // The layout is requested directly only when b is set and the caller is on the
                    // handler's looper thread; otherwise a TaskRunner with kind 4 and this
                    // dispatcher is posted to the view.
                    if (dialogRootView.b && Looper.myLooper() == handler.getLooper()) {
                        dialogRootView.requestLayout();
                    } else {
                        dialogRootView.post(new TaskRunner(4, this));
                    }
                }
                return;
        }
    }

    @Override
    public final void onLowMemory() {
        switch (this.kind) {
            case 0:
                // A new LowMemoryConsumer is created per event, and dispatch calls its accept with
                // each snapshot entry.
                dispatch(new LowMemoryConsumer());
                return;
            default:
                return;
        }
    }
}
