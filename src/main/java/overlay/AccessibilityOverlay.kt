package overlay

import android.view.View

/** A view laid over a window for accessibility; TaskRunnable2 kind 1 removes it again. */
class AccessibilityOverlay(val view: View)
