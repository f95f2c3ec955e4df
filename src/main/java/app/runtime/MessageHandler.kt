/*
 * Routes messages to one of four behaviours picked by a mode fixed at construction, and the target
 * object is cast to the type that mode expects, so a mismatched target and mode throws
 * ClassCastException when a message arrives. Mode 0 handles screen and network messages for an
 * AppFlags target. Mode 1 drives periodic monitoring and crash-log uploads for a BaseOneTrackImp.
 * Mode 2 releases AIRuntime plugin abilities, and its messages chain: 101 clears everything and
 * queues 102, which requeues itself until the process can be killed. Any other mode shows a toast.
 */
package app.runtime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.widget.Toast
import admonitor.AdMonitorUploadScheduler
import app.config.ConfigProvider
import app.context.AppUtil
import app.ai.format.TextHelper
import ai.runtime.Logger
import app.tasks.TaskRunnable
import app.ai.callback.UploadExecutor
import app.channel.ChannelSender
import app.log.ExecutorUtil
import app.log.CompatDelegate
import app.log.OneTrackUtil
import com.xiaomi.aiservice.runtime.AIRuntime

/**
 * Handler shared by several components; [mode] selects the behaviour:
 * 0 = broadcast manager (screen and network events), 1 = OneTrack implementation,
 * 2 = AI runtime, any other value shows hint toasts.
 *
 * [target] is the component the messages are handled for.
 */
class MessageHandler : Handler {

    /**
     * Held untyped; each handleX method casts it to AppFlags, BaseOneTrackImp, AIRuntime or
     * CompatDelegate as its mode requires.
     */
    val target: Any
    val mode: Int

    constructor(target: Any, looper: Looper, mode: Int) : super(looper) {
        this.target = target
        this.mode = mode
    }

    /**
     * Shortcut for the AI runtime, so mode is always 2 here.
     */
    constructor(runtime: AIRuntime, looper: Looper) : super(looper) {
        target = runtime
        mode = 2
    }

    override fun handleMessage(msg: Message) {
        when (mode) {
            2 -> handle2(msg)
            1 -> handle1(msg)
            0 -> handle0(msg)
            else -> showHint(msg)
        }
    }

    /**
     * Failures in the screen branch and inside the network branch are logged and swallowed, so one
     * bad callback or upload setup never escapes the Looper.
     */
    private fun handle0(msg: Message?) {
        if (msg == null) return
        // 100 calls onReady and 101 calls onScreenOff on every registered callback, in list order.
        if (msg.what == 100 || msg.what == 101) {
            try {
                val flags = target as AppFlags
                val cbs = flags.callbacks
                for (cb in cbs) {
                    if (msg.what == 100) cb.onReady()
                    else if (msg.what == 101) cb.onScreenOff()
                }
            } catch (ex: Exception) {
                OneTrackUtil.logDebugWithThrowable("BroadcastManager", "screenReceiver exception: ", ex)
            }
        }
        // A network message arriving while receiverEnabled is false is skipped, but the flag is
        // set true afterwards. Only later messages reach the upload logic.
        if (msg.what == 10) {
            val flags = target as AppFlags
            if (flags.receiverEnabled.get()) {
                try {
                    val intent = msg.obj as Intent
                    val connected = AppUtil.isNetworkConnected()
                    // The connectivity result is stored globally in debugModeFlag and read back
                    // below, rather than the local value being passed on.
                    ConfigProvider.debugModeFlag = connected
                    OneTrackUtil.logDebug(
                        "BroadcastManager",
                        "Only one of allowed NetworkInfo :false ,network status changed, isNetworkConnected: " + ConfigProvider.debugModeFlag
                    )
                    // Both uploads are considered only when connected. Each is gated separately,
                    // by adMonitorEnabled and uploadEnabled.
                    if (connected) {
                        val adMonitorEnabled = flags.adMonitorEnabled
                        if (adMonitorEnabled) {
                            val scheduler = AdMonitorUploadScheduler.getInstance()
                            if (ConfigProvider.debugModeFlag) scheduler.scheduleUpload(true)
                        }
                        if (flags.uploadEnabled) {
                            val holder = UploadExecutor.workerQueue
                            val networkConnected = ConfigProvider.debugModeFlag
                            val timer: ChannelSender? = holder
                            if (timer != null) {
                                // The upload runs on the executor instead of the handler thread,
                                // so network work does not block the Looper.
                                ExecutorUtil.execute(UploadTask(networkConnected, 2, timer))
                            } else {
                                OneTrackUtil.logWarn("UploaderEngine", "*** impossible, upload timer should not be null")
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    TextHelper.logThrowable(
                        ex,
                        StringBuilder("MESSAGE_BROADCAST_NET_RECEIVER throwable:"),
                        "BroadcastManager"
                    )
                }
            }
            flags.receiverEnabled.set(true)
        }
    }

    private fun handle1(msg: Message) {
        val impl = target as BaseOneTrackImp
        when (msg.what) {
            // Self-rescheduling monitor: it runs BackgroundTask, then posts what 1 again on
            // impl.handler after 30 * 60 * 1000 = 1,800,000 ms. The loop stops if that handler is
            // null or has no looper.
            1 -> {
                OneTrackUtil.logDebug("BaseOneTrackImp", "triggerOTMonitorBusiness")
                ExecutorUtil.execute(BackgroundTask(impl, 2))
                val h = impl.handler ?: return
                if (h.looper == null) return
                h.sendEmptyMessageDelayed(1, 30 * 60 * 1000L)
            }
            2 -> {
                val obj = msg.obj
                // Only HashMap payloads are accepted. Any other obj is ignored without logging.
                if (obj != null && obj is HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val event = obj as HashMap<String, Any?>
                    OneTrackUtil.logDebug("BaseOneTrackImp", "uploadLogForCrash")
                    ExecutorUtil.execute(TaskRunnable(impl, event, 4, false))
                }
            }
        }
    }

    private fun handle2(msg: Message) {
        // Calls the base Handler implementation first. The specific work follows.
        super.handleMessage(msg)
        val rt = target as AIRuntime
        when (msg.what) {
            // MSG_CHECK_RELEASE_SPEC
            100 -> {
                // Reverse lookup: abilityIds maps names to ids. The first name whose id equals
                // taskId is used, and if none matches nothing is released.
                val taskId = msg.obj as Int
                var name: String? = null
                // 查找 taskId 对应的 name
                var entry = rt.abilityIds.entries.firstOrNull { it.value != null && it.value == taskId }
                name = if(entry!=null)entry.key else null
                Logger.debug("AIRuntime", "handleMessage MSG_CHECK_RELEASE_SPEC $taskId -> $name")
                if (name != null) {
                    val pending = rt.pendingReleases
                    val entry = pending.get(name)
                    val head = entry?.ability
                    val abilities = rt.abilities
                    val taiyiProxy = rt.pluginManager

                    //release head first
                    if (head!=null && head.isReleasable()) {
                        Logger.debug("AIRuntime", "destroyByName filter $entry")

                        val plugin = head.plugin
                        taiyiProxy.destroyPlugin(plugin.getId(), plugin.getVersion())

                        // remove it from lists
                        pending.remove(name)
                        abilities.remove(name)
                    }

                    //release others if releasable
                    var next = entry?.next
                    // Walks the linked chain after the head. For example, with head A and chain
                    // B→C, where only C is releasable, C's plugin is destroyed and C is removed
                    // from abilities, while B stays.
                    while (next != null) {
                        val ability = next.ability
                        if (ability.isReleasable()) {
                            Logger.debug("AIRuntime", "destroyByName name $ability")

                            val plugin = ability.plugin
                            taiyiProxy.destroyPlugin(plugin.getId(), plugin.getVersion())

                            abilities.remove(ability.config.name)
                        }
                        next = next.next
                    }
                }
            }
            // MSG_RELEASE_ALL_IMMEDIATELY
            101 -> {
                Logger.debug("AIRuntime", "handleMessage MSG_RELEASE_ALL_IMMEDIATELY")
                Logger.debug("AIRuntime", "releaseAllAbility")
                val abilities = rt.abilities
                // Every ability's plugin is destroyed, whether or not it is releasable, before
                // both maps are cleared.
                for ((_, ability) in abilities) {
                    val id = ability.plugin.getId()
                    val version = ability.plugin.getVersion()
                    rt.pluginManager.destroyPlugin(id, version)
                }
                abilities.clear()
                rt.pendingReleases.clear()
                // drop pending work and check for kill later
                val handler = rt.handler
                // Passing null removes every queued message and callback on the runtime handler,
                // including pending 100 or 102 checks, so only the fresh 102 below remains.
                handler.removeCallbacksAndMessages(null)
                val check = handler.obtainMessage(102)
                handler.sendMessageDelayed(check, 5000L)
            }
            // MSG_CHECK_KILL
            102 -> {
                Logger.debug("AIRuntime", "handleMessage MSG_CHECK_KILL")
                // Abilities are sorted into two sets. Those not releasable go into actives.
                // Releasable ones whose plugin was not yet destroyed are destroyed now and go into
                // destroys. Releasable, already destroyed ones go into neither.
                val actives = mutableSetOf<String>()
                val destroys = mutableSetOf<String>()
                rt.abilities.forEach { (name, ai) ->
                    if (!ai.isReleasable()) {
                        Logger.debug("AIRuntime", "checkKill skip by $ai")
                        actives.add(name)
                    } else {
                        val plugin = ai.plugin
                        if (!plugin.isDestroy()) {
                            rt.pluginManager.destroyPlugin(plugin.getId(), plugin.getVersion())
                            destroys.add(name)
                        }
                    }
                }
                // check result
                val handler = rt.handler
                // Active abilities delay the next check by 300,000 ms (5 minutes). Fresh destroys
                // recheck after 5,000 ms. Only a pass with both sets empty kills the process.
                if (!actives.isEmpty()) {
                    Logger.warn("AIRuntime", "checkKill delay by actives not empty!")
                    val check = handler.obtainMessage(102)
                    handler.sendMessageDelayed(check, 5 * 60 * 1000L)
                } else if(!destroys.isEmpty()){
                    Logger.warn("AIRuntime", "checkKill delay by destroys not empty!")
                    val check = handler.obtainMessage(102)
                    handler.sendMessageDelayed(check, 5*1000L)
                }else {
                    Logger.debug("AIRuntime", "checkKill done!")
                    // runCatching discards any exception from killProcess.
                    runCatching {
                        Process.killProcess(Process.myPid())
                    }
                }
            }
        }
    }

    private fun showHint(msg: Message) {
        // Only what 100 is handled. The toast text is the "hint" string from the message's data
        // Bundle, and the Context is the delegate's secondary field.
        if (msg.what == 100) {
            val hint = msg.data.getString("hint")
            Toast.makeText((target as CompatDelegate).secondary as Context, hint, Toast.LENGTH_LONG).show()
        }
    }

}
