/*
 * Implements four unrelated callbacks in one class, and each one casts the single target to its
 * own type, so an instance works only for the callback whose type matches its target. The
 * activity-result path records the privacy choice, posts a CtaStatusEvent, notifies DownloadUi and
 * finishes PrivacyStatementActivity, except on -3, where it asks again. The scroll path stores the
 * bar offset and a scaled copy of it. The insets path caches the latest insets on an
 * InsetsObserver and tells its listeners only on change.
 */
package privacy

import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.ai.remote.AIQueryHelper
import app.ai.task.DownloadUi
import app.telemetry.CtaStatusEvent
import com.xiaomi.aiservice.settings.activity.PrivacyStatementActivity
import eventdispatch.EventDispatcher
import ai.runtime.Logger
import miuix.appcompat.internal.app.widget.ActionBarContextView
import miuix.appcompat.internal.app.widget.i_2
import miuix.appcompat.internal.app.widget.CollapsingBarState
import okhttp3.Call
import okhttp3.EventListener

class PrivacyResultListener(@JvmField val target: Any?) : OnApplyWindowInsetsListener, ActivityResultCallback<ActivityResult>, EventListener.Factory, i_2 {
    override fun onActivityResult(resultObject: ActivityResult?) {
        val result = resultObject as ActivityResult
        // Static read that makes sure the activity class is initialized.
        val requestCode = PrivacyStatementActivity.REQUEST_CODE
        val resultCode = result.resultCode
        Logger.info("PrivacyStatementActivity", "result : $resultCode")
        val activity = target as PrivacyStatementActivity
        // -3 reopens the CTA dialog and leaves the activity open; 1 grants; any other code,
        // including 0, is a refusal.
        when (resultCode) {
            -3 -> {
                activity.requestCtaDialog()
            }
            1 -> {
                // Grant stores true, posts state 1, reports 0 to DownloadUi and finishes with
                // RESULT_OK (-1).
                AIQueryHelper.setPrivacyStatus(activity, true)
                val event = CtaStatusEvent().apply {
                    state = 1
                    ctaVersion = "v20251112"
                    // Extras are copied into the event only when the activity has them.
                    activity.extras?.let { readExtras(it) }
                }
                EventDispatcher.postEvent(event)
                DownloadUi.notifyPrivacyChange(0)
                activity.setResult(-1)
                activity.finish()
            }

            else -> {
                // Refusal stores false, posts state 0, reports 10214 and finishes with
                // RESULT_CANCELED (0).
                AIQueryHelper.setPrivacyStatus(activity, false)
                val event = CtaStatusEvent().apply {
                    state = 0
                    ctaVersion = "v20251112"
                    activity.extras?.let { readExtras(it) }
                }
                EventDispatcher.postEvent(event)
                DownloadUi.notifyPrivacyChange(10214)
                activity.setResult(0)
                activity.finish()
            }
        }
    }

    override fun b(offsetY: Int, height: Int) {
        val bar = target as CollapsingBarState
        bar.lastOffsetY = offsetY
        bar.lastHeight = height
        // Float division because translationY is a float; this ratio is used only when
        // expandedHeight is 0.
        val ratioA = (bar.barView.height + bar.barView.translationY) / bar.barView.height
        val ratioB = if (bar.expandedHeight != 0f) (bar.expandedHeight - bar.barView.translationY) / bar.expandedHeight else ratioA
        // Zero height forces a fraction of 1. Otherwise lastOffsetY is scaled by ratioB, e.g. lastOffsetY=100, expandedHeight=50,
        // translationY=10 gives 0.8 and scaledOffsetY=80.
        val fraction = if (bar.barView.height == 0) 1f else ratioB
        bar.scaledOffsetY = (bar.lastOffsetY * fraction).toInt()
    }

    override fun c() {
        // Forwards to the static p with the target as its ActionBarContextView.
        ActionBarContextView.p(target as ActionBarContextView)
    }

    override fun create(call: Call): EventListener {
        // The factory of one listener (EventListener.asFactory) hands out that listener.
        return target as EventListener
    }

    override fun onApplyWindowInsets(
        view: View, insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val observer = target as InsetsObserver
        // Each side takes the larger of the two inset types; g does the same while ignoring
        // visibility.
        val f = Insets.max(insets.getInsets(519), insets.getInsets(64))
        val g = Insets.max(insets.getInsetsIgnoringVisibility(519), insets.getInsetsIgnoringVisibility(64))
        // Equal values from a repeated dispatch skip both the update and the notification.
        if (f != observer.insets || g != observer.insetsIgnoringVisibility) {
            observer.insets = f
            observer.insetsIgnoringVisibility = g
            val listeners = observer.listeners
            val last = listeners.size - 1
            // The listeners are told from the last registered to the first.
            for (i in last downTo 0) {
                listeners[i].onInsetsChanged(f, g)
            }
        }
        // The insets are passed through unconsumed.
        return insets
    }
}
