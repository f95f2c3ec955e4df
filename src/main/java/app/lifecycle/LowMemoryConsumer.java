/*
 * Calls onLowMemory on each object it receives; an object that is not ComponentCallbacks throws
 * ClassCastException.
 */
package app.lifecycle;

import android.content.ComponentCallbacks;

import androidx.core.util.Consumer;

public final class LowMemoryConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        ((ComponentCallbacks) obj).onLowMemory();
    }
}
