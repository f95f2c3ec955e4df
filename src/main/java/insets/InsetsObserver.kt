package insets

import android.view.WindowInsets

/** Passes a decor view's root window insets to [listener]; TaskRunnable kind 10 reads them. */
class InsetsObserver(val listener: Listener) {
    fun interface Listener {
        fun onInsetsChanged(insets: WindowInsets)
    }
}
