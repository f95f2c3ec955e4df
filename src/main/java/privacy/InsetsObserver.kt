package privacy

import androidx.core.graphics.Insets

/**
 * What PrivacyResultListener, as a view's OnApplyWindowInsetsListener, keeps of the window insets:
 * the system-bar and tappable-element insets combined, as shown and ignoring visibility, and the
 * listeners told of a change.
 */
class InsetsObserver {
    fun interface Listener {
        fun onInsetsChanged(insets: Insets, insetsIgnoringVisibility: Insets)
    }

    var insets: Insets = Insets.NONE
    var insetsIgnoringVisibility: Insets = Insets.NONE
    val listeners = ArrayList<Listener>()
}
