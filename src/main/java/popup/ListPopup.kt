/*
 * A PopupWindow whose content is always contentContainer. showAt records the anchor and either
 * opens as a drop-down or, when already showing, updates in place. The global layout listener
 * feeds the stored anchor back into a re-layout task.
 */
package popup

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.PopupWindow
import androidx.appcompat.widget.PopupLayoutHook
import app.ai.task.TaskRunnable
import java.lang.ref.WeakReference

/**
 * A list popup shown below an anchor view. It follows density changes (PopupConfigCallback,
 * TaskRunnable kind 17) and re-shows itself when the anchor's layout changes (kind 16).
 */
open class ListPopup(val context: Context) : PopupWindow(context) {
    val contentContainer = FrameLayout(context)
    var followsDensityChange = true
    var densityDpi = context.resources.configuration.densityDpi
    var layoutListenerAdded = false
    var pendingDismiss = false
    /**
     * Weak, so an open popup does not keep a detached anchor view alive; once the anchor is
     * collected, the layout listener does nothing.
     */
    private var anchor: WeakReference<View>? = null

    var dismissListener: OnDismissListener? = null
        set(value) {
            field = value
            // Also handed to the PopupWindow itself, so the platform calls it when the popup is
            // dismissed.
            setOnDismissListener(value)
        }

    val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        findAnchorView()?.let { TaskRunnable(16, PopupLayoutHook(this), it).run() }
    }

    fun findAnchorView(): View? = anchor?.get()

    fun canShowAt(anchor: View?): Boolean = anchor != null && anchor.isAttachedToWindow

    fun prepareContent(adapter: ListAdapter?) {
        if (contentView == null) {
            contentView = contentContainer
        }
    }

    fun showAt(anchor: View) {
        this.anchor = WeakReference(anchor)
        prepareContent(null)
        if (canShowAt(anchor)) {
            if (isShowing) update(anchor, width, height) else showAsDropDown(anchor)
        }
    }
}
