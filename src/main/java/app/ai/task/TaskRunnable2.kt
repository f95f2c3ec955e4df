/*
 * Packs many small, unrelated actions into one Runnable: kind picks a branch of run, and target is
 * cast to the type that branch needs. A target of the wrong type for its kind fails with
 * ClassCastException when the task runs. Branches cover UI upkeep (removing an overlay,
 * invalidating a menu, dismissing a dialog, scrolling tabs, toggling spring-back), lifecycle
 * dispatch, a full-drawn report, a download receiver resync and telemetry tracking. The emoji font
 * branch loads a font and delivers metadata or the failure to the loader's callback under
 * loader.lock. Branches share no state with one another; each reads or mutates only its target and
 * a few singletons.
 */
package app.ai.task

import android.os.Trace
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.DeferredActivityAction
import androidx.core.content.res.ResourcesCompat
import androidx.emoji2.text.EmojiFontLoader
import androidx.lifecycle.AppProcessLifecycle
import androidx.lifecycle.Lifecycle
import androidx.core.graphics.TypefaceCompat
import androidx.emoji2.text.MetadataRepo
import app.ai.track.DeviceUtil
import app.download.AtomicFutureHelper
import app.telemetry.ConfigUpdateEvent
import app.telemetry.LatencyEvent
import aievent.AppProcTrack
import aievent.LoadCostTrack
import baseevent.BaseEvent
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.taiyi.download.core.MiDownloadReceiver
import eventdispatch.EventDispatcher
import miuix.animation.ViewTarget
import miuix.miuixbasewidget.widget.FilterSortView2
import app.model.EventReporter
import overlay.AccessibilityOverlay
import popup.DispatchTask
import popup.ScrollOverlay
import kotlin.math.min

/**
 * kind and target are fixed at construction, so a given instance repeats the same action each time
 * it runs.
 */
class TaskRunnable2(
    val kind: Int,
    val target: Any
) : Runnable {

    // Loads the emoji font and hands the resulting metadata (or the failure) to the pending callback.
    private fun loadFont() {
        val loader = target as EmojiFontLoader
        // If loader.callback is already null, nothing is loaded. The check takes the same lock, loader.lock,
        // that later guards delivery of the result.
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            // A nonzero resultCode throws into the catch below, so the callback receives onFailed
            // rather than metadata.
            val font = loader.fetchFont()
            val resultCode = font.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Each Trace.beginSection is paired with an endSection in a finally, so trace sections
            // stay balanced even when creation throws.
            val metadata = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = TypefaceCompat.createFromFontInfo(loader.context, null, arrayOf(font), 0)
                val buffer = AtomicFutureHelper.mapUriToBuffer(loader.context, font.uri)
                // A missing buffer or typeface becomes a RuntimeException, which the catch below
                // reports through onFailed.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    MetadataRepo.create(typeface, buffer)
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // loader.callback is read again under the lock because it may have become null since the
            // first check. The ?. then skips delivery.
            synchronized(loader.lock) {
                loader.callback?.onLoaded(metadata)
            }
            // loader.clearCallback() runs after both the success and the failure delivery.
            loader.clearCallback()
            return
        } catch (e: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(e)
            }
            loader.clearCallback()
            return
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                // Removing the scene's listener makes later dispatchSceneAgreed and
                // dispatchSceneFailure calls for that scene no-ops.
                DownloadUi.sceneListeners.remove(target as String)
                return
            }

            1 -> {
                val overlayView = (target as AccessibilityOverlay).view
                val parent = overlayView.parent
                // A view that is already detached has a null parent and is skipped.
                if (parent is ViewGroup) {
                    parent.removeView(overlayView)
                }
                return
            }

            2 -> {
                (target as ComponentActivity).invalidateOptionsMenu()
                return
            }

            3 -> {
                val localRunnable = target as androidx.activity.PendingRunnableHolder
                val pending = localRunnable.runnable
                // The runnable is cleared after it runs, so running this task again does nothing
                // until a new runnable is set.
                if (pending != null) {
                    pending.run()
                    localRunnable.runnable = null
                }
                return
            }

            4 -> {
                DeferredActivityAction.run(target as DeferredActivityAction)
                return
            }

            5 -> {
                val reporter = target as androidx.activity.FullyDrawnReporter
                // The flag reset and the check on reporterCount and reported happen under the same lock, reporter.lock.
                synchronized(reporter.lock) {
                    // Resetting reportPosted lets a later report be posted again.
                    reporter.reportPosted = false
                    // report fires only when no reporters are outstanding and nothing has been
                    // reported yet; markReported stops it from firing a second time.
                    if (reporter.reporterCount == 0 && !reporter.reported) {
                        reporter.report.invoke()
                        reporter.markReported()
                    }
                }
                return
            }

            6 -> {
                loadFont()
                return
            }

            7 -> {
                val owner = target as AppProcessLifecycle
                val resumedCount = owner.resumedCount
                val lifecycleRegistry = owner.registry
                // ON_PAUSE is sent only when owner.resumedCount is 0, and that step sets owner.pauseSent. With both
                // counts at 0, ON_PAUSE and then ON_STOP go out in one run.
                if (resumedCount == 0) {
                    owner.pauseSent = true
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP also needs pauseSent, which an earlier run may have set, so a stop can
                // follow a pause sent in a previous run.
                if (owner.startedCount == 0 && owner.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
                return
            }

            8 -> {
                val obj = target as ScrollOverlay
                val listView = obj.listView
                val firstVisibleIndex = listView.firstVisiblePosition
                // Visible rows span first to last inclusive: first 3 and last 7 give 5.
                val visibleCount = listView.lastVisiblePosition - firstVisibleIndex + 1
                val childList = obj.listView
                var totalHeight = 0
                if (childList != null && visibleCount > 0) {
                    val childCount = childList.childCount
                    // Only the children that are both attached and visible are summed, bounded by
                    // the smaller of the two counts.
                    for (i in 0 until min(childCount, visibleCount)) {
                        val child = childList.getChildAt(i)
                        if (child != null) {
                            totalHeight += child.height
                        }
                    }
                }
                // Spring-back is turned off only when the summed heights exactly equal the list
                // height: five rows of 100 in a 500-high list disable it, while rows summing to
                // 480 leave it on.
                val enabled = totalHeight == obj.listView.height
                obj.springBackLayout.setSpringBackEnable(!enabled)
                return
            }

            9 -> {
                (target as miuix.appcompat.app.KeepOpenAlertDialog).dismiss()
                return
            }

            10 -> {
                val obj = target as DispatchTask
                obj.dispatcher.dispatch(obj.payload)
                return
            }

            11 -> {
                // The reason string "network_available" travels with the update request.
                DownloadManager.requestUpdate(target as DownloadManager, "network_available")
                return
            }

            12 -> {
                target as FilterSortView2.TabView
                return
            }

            13 -> {
                val receiver = target as MiDownloadReceiver
                // A resync happens when no broadcast has arrived yet or tasks are still active;
                // otherwise the periodic sync stops here.
                if (!receiver.receivedBroadcast || !receiver.activeTasks.isEmpty()) {
                    receiver.dispatchChanges(true)
                    val handler = receiver.handler
                    val syncRunnable = receiver.syncRunnable
                    // Removing before posting keeps at most one pending sync, pushing it back 1000
                    // ms on each run.
                    handler.removeCallbacks(syncRunnable)
                    handler.postDelayed(syncRunnable, 1000L)
                }
                return
            }

            14 -> {
                ViewTarget.a(target as ViewTarget)
                return
            }

            15 -> {
                (target as miuix.appcompat.internal.app.widget.ActionBarTabStrip).scrollToSelectedTab()
                return
            }

            16 -> {
                val widget = (target as miuix.appcompat.internal.app.widget.ActionBarLayoutPass).bar
                // Re-applies the bar's current title coordinates.
                widget.moveTitle(widget.titleX, widget.titleY)
                return
            }

            17 -> {
                (target as miuix.appcompat.widget.ListPopupWindow).contentFrame.sendAccessibilityEvent(8)
                return
            }

            18 -> {
                val event = target as LoadCostTrack
                // Zero marks an unset baseline, so values recorded earlier are not overwritten;
                // only missing ones are sampled now.
                if (event.startPss == 0L) {
                    event.startPss = DeviceUtil.getTotalPss().toLong()
                }
                if (event.startMemAvailable == 0L) {
                    event.startMemAvailable = DeviceUtil.getMemAvailable().toLong()
                }
                (EventDispatcher.lazyHandler.value as EventReporter).track("ai_load", event.toMap())
                return
            }

            19 -> {
                val reporter = EventDispatcher.lazyHandler.value as EventReporter
                val event = target as BaseEvent
                // The event's own name is the tracking name, so one branch serves any BaseEvent.
                reporter.track(event.eventName, event.toMap())
                return
            }

            20 -> {
                val event = target as AppProcTrack
                // Same rule as kind 18: only a zero baseline is sampled, and the event is tracked
                // as "ai_proc".
                if (event.startPss == 0L) {
                    event.startPss = DeviceUtil.getTotalPss().toLong()
                }
                if (event.startMemAvailable == 0L) {
                    event.startMemAvailable = DeviceUtil.getMemAvailable().toLong()
                }
                (EventDispatcher.lazyHandler.value as EventReporter).track("ai_proc", event.toMap())
                return
            }

            21 -> {
                (EventDispatcher.lazyHandler.value as EventReporter).track("app_bind_service", (target as LatencyEvent).toMap())
                return
            }

            22 -> {
                (EventDispatcher.lazyHandler.value as EventReporter).track("ai_config_update", (target as ConfigUpdateEvent).toMap())
                return
            }

            else -> {
                target as ResourcesCompat.FontCallback
                return
            }
        }
    }
}
