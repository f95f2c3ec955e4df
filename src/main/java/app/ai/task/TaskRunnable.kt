/*
 * Dispatches one of nineteen numbered jobs, or a fallback, from a single Runnable so that each can
 * be posted to a handler or executor as one object type. The constructor stores a job number and
 * up to two arguments; run() switches on the number and casts each argument to the type that job
 * expects, so a caller must pair the number with matching argument types and order. The jobs cover
 * download-scene registration and start-up, download-group queueing with yielding of running
 * files, a one-time parallel configuration init, popup and window-inset handling, strict-mode
 * violations, and serial-executor chaining. Some jobs build further TaskRunnable instances: the
 * download start builds job 0 to register a scene listener on the download UI handler before
 * asking for privacy consent.
 */
package app.ai.task

import ai.resource.LocalResource
import ai.runtime.Logger
import ai.runtime.ThreadPools
import install.ResourceInstaller
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.SerialExecutor
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.appcompat.widget.PopupLayoutHook
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.room.ConfigInitCallback
import app.ai.remote.AIQueryHelper
import app.config.ConfigProvider
import app.context.CallerInfo
import app.download.model.DownloadGroup
import app.download.task.DownloadTask
import app.download.task.FileTask
import app.download.AtomicFutureHelper
import app.util.SystemUtils
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.ConfigTask
import com.xiaomi.aiservice.configuration.record.UpdateRecord
import com.xiaomi.aiservice.download.DownloadCallback
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.aiservice.download.DownloadUiCallback
import com.xiaomi.aiservice.download.ReopenUiCallback
import com.xiaomi.aiservice.download.SceneDownloadManager
import com.xiaomi.aiservice.download.dialog.DownloadDialogType
import com.xiaomi.taiyi.download.core.data.DownloadState
import com.xiaomi.taiyi.sdk.base.data.AIResource
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import comparator.ConfigComparator
import download.DownloadEngine
import download.TaskCallback
import event.EventExecutor
import event.EventObserver
import insets.InsetsObserver
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.ThreadPoolExecutor
import logging.DownloadLog
import miuix.animation.Folme
import miuix.animation.IHoverStyle
import miuix.appcompat.app.AppCompatActivity
import miuix.appcompat.app.floatingactivity.SingleAppFloatingLifecycleObserver
import popup.ListPopup
import popup.PopupConfigCallback
import theme.ThemeAttrs

/**
 * Runnable that performs one of several small tasks, selected by [taskType].
 */
class TaskRunnable : Runnable{
    /** Selects which task [run] performs. */
    val taskType: Int
    /** First argument of the task. */
    val firstField: Any?
    /** Second argument of the task. */
    val secondField: Any?

    override fun run() {
        // Each branch casts firstField and secondField with plain casts, so a wrong type or a null
        // for a non-null type throws at the cast instead of being skipped.
        when (taskType) {
            // Callers in this runnable post this job on DownloadUi.handler, so the listener is
            // stored on that handler's thread and keyed by the scene string.
            0 -> { // registers the listener of a download scene
                val key = firstField as String
                val callback = secondField as DownloadDialogListener
                val listeners = DownloadUi.sceneListeners
                listeners.put(key, callback)
            }

            1 -> {
                // Runs the uninstall synchronously on whatever thread executes this runnable, so
                // it should not be posted to the main thread if the uninstall is slow.
                ResourceInstaller.uninstallSync(firstField as Context,secondField as LocalResource)
            }

            2 -> {
                // Resolves the theme's home-as-up drawable from the context in secondField, not
                // from the image view's own context.
                val attr = android.R.attr.homeAsUpIndicator
                val drawable = ThemeAttrs.resolveDrawable(secondField as Context, attr)
                val imageView = firstField as AppCompatImageView
                imageView.setImageDrawable(drawable)
                Folme.useAt(imageView).hover().setFeedbackRadius(60f)
                // The hover effect is attached to the image view's parent, which must be a View; a
                // null parent, as on a detached image view, fails the cast.
                Folme.useAt(imageView).hover().setEffect(IHoverStyle.HoverEffect.FLOATED_WRAPPED).handleHoverOf(imageView.parent as View)
            }

            3 -> {
                val policy = firstField as FragmentStrictMode.Policy
                val violation = secondField as Violation
                @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
                val listener = policy.listener
                // The double-bang makes a policy without a listener throw NullPointerException
                // here, so this job is only valid for policies that set one.
                listener!!.onViolation(violation)
            }

            4 -> {
                val fragmentName = firstField as String
                val violation = secondField as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, violation)
                // Logs first, then throws the violation out of run(), so it propagates on the
                // thread running this job; nothing here catches it.
                throw violation
            }

            5 -> {
                val runnable = secondField as Runnable
                // Arguments come in the reverse order from the otherwise identical job 8: here the
                // executor is firstField and the task is secondField.
                val serial = firstField as SerialExecutor
                try {
                    runnable.run()
                } finally {
                    // scheduleNext() is in finally, so it is called even when the runnable throws. The
                    // exception still propagates.
                    serial.scheduleNext()
                }
            }

            // Hands the runnable to the observer's queue and then calls runAll on the same thread,
            // so the queued work starts within this call.
            6 -> {
                val observer = firstField as androidx.lifecycle.RunnableQueue
                val callback = secondField as Runnable
                val callbacks = observer.queue
                val ok = callbacks.offer(callback)
                // runAll() is called only after the runnable was accepted. When offer refuses it, this
                // throws instead of dropping the runnable.
                if (ok) {
                    observer.runAll()
                } else {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
            }

            7 -> { // posts the delayed task with a random extra delay
                val mainLooper = Looper.getMainLooper()
                val handler = android.os.Handler.createAsync(mainLooper)
                // Math.max(1000, 1) is always 1000, so nextInt yields 0 to 999; adding 5000
                // spreads the post over 5000 to 5999 ms, for example 5000 + 347 = 5347 ms.
                val maxBound = Math.max(1000, 1)
                var delay = Random().nextInt(maxBound)
                delay += 5000
                val context = secondField as Context
                // Only secondField is read; firstField plays no part in this job.
                val loadAppsRunnable = ResourceTask(context,5)
                handler.postDelayed(loadAppsRunnable, delay.toLong())
            }

            8 -> {
                // Same try/finally chaining as job 5, but with the task in firstField and the
                // executor in secondField.
                val runnable = firstField as Runnable
                val serial = secondField as SerialExecutor
                try {
                    runnable.run()
                } finally {
                    serial.scheduleNext()
                }
            }

            9 -> {
                // The holder lookup returns a value that is cast to DownloadManager, so anything
                // else stored for this context fails the cast.
                val cached = DownloadManager.holder
                val manager = cached.get(secondField as Context)
                val dme = manager as DownloadManager
                DownloadManager.requestUpdate(dme, firstField as String)
            }

            10 -> {
                val target = firstField as InsetsObserver
                val decor = secondField as View
                // getRootWindowInsets returns null while the view is not attached to a window, in
                // which case the listener is not called at all.
                val insets = decor.getRootWindowInsets()
                if (insets != null) {
                    val listener = target.listener
                    listener.onInsetsChanged(insets)
                }
            }

            11 -> { // runs the four configuration tasks once and reports 0 on success, -1 on failure
                val manager = firstField as AIConfigManager
                val callback = secondField as ConfigInitCallback
                // The ready flag makes the init idempotent: once a run has succeeded, later runs
                // only report 0 without resubmitting any task.
                val ready = manager.ready
                if (ready) {
                    Logger.info("AIConfigurations", "init initialized!")
                    callback.invoke(0)
                } else {
                    Logger.info("AIConfigurations", "init start")
                    val startTime = SystemClock.elapsedRealtime()
                    try {
                        // All four tasks go to the shared pool at once so they run in parallel;
                        // the gets below only wait for them.
                        val executor = ThreadPools.executor
                        val task1 = ConfigTask(manager,2)
                        val futureBootImage = executor.submit(task1)
                        val task2 = ConfigTask(manager,3)
                        val futureCloudPull = executor.submit(task2)
                        val task3 = ConfigTask(manager,0)
                        val futureInstall = executor.submit(task3)
                        val task4 = ConfigTask(manager,1)
                        val futureAsyncInstall = executor.submit(task4)

                        // Waits in submission order; the first get that throws jumps to the catch,
                        // and the remaining futures are not awaited.
                        futureBootImage.get()
                        futureCloudPull.get()
                        futureInstall.get()
                        futureAsyncInstall.get()
                    } catch (e: Exception) {
                        val msg = e.message
                        Logger.error("AIConfigurations", "init error " + msg)
                        callback.invoke(-1)
                        return
                    }
                    // Set only after all four futures completed, so ready never becomes true after
                    // a partial init.
                    manager.ready = true
                    // Cost is wall time from before submission to the last get, measured with
                    // elapsedRealtime so clock changes do not skew it.
                    val elapsed = SystemClock.elapsedRealtime() - startTime
                    Logger.info("AIConfigurations", "init end. cost ${elapsed}ms")
                    callback.invoke(0)
                }
            }

            12 -> {
                val restoredConfigs = firstField as HashMap<String, AIResource>
                val configManager = secondField as AIConfigManager
                // An empty map records nothing; each entry records its resource's id and version,
                // and the map key itself is ignored.
                val itr = restoredConfigs.entries
                for (entry in itr) {
                    val resource = entry.value
                    configManager.localResources.value.recordProcessTime(resource.id, resource.version)
                }
            }

            13 -> { // starts the download of a request's scene, silently or with UI
                val request = firstField as AIRequest
                // The scene comes from the parsed request, not from the request object directly;
                // an empty scene aborts with an error log and no callback.
                val downloadRequest = AtomicFutureHelper.parseRequest(request)
                val scene = downloadRequest.scene
                if (scene.length <= 0) {
                    Logger.error("DownloadEngine", "start request invalid!")
                } else {
                    val downloadManager = secondField as SceneDownloadManager
                    val clientKey = request.uidPid
                    val mClientsByUidPid = downloadManager.clientsByUidPid
                    // A caller whose uid/pid key has no registered client is ignored without any
                    // log or state change.
                    val downloadClient = mClientsByUidPid.get(clientKey)
                    if (downloadClient != null) {
                        val mActiveTasks = downloadManager.activeTasks
                        val sceneDownload = mActiveTasks.get(scene)
                        val context = downloadManager.context
                        // A scene already downloading gets the new client attached under its
                        // client key instead of starting a second download.
                        if (sceneDownload != null) {
                            Logger.debug("DownloadEngine", "start for ${scene} exist! add new client session $downloadClient")
                            val tasksById = sceneDownload.tasksById
                            tasksById.put(downloadClient.clientKey, downloadClient)
                            val uiType = downloadRequest.uiFlag
                            // A flag of -1 means no UI, matching the silent branch for new scenes,
                            // so the attached client just shares the running download.
                            if (uiType != -1) {
                                val activity = DownloadUi.activity
                                var reopen: Boolean
                                // The progress UI is reopened when no download activity exists or
                                // the current one shows a different scene; if it already shows
                                // this scene nothing more is done.
                                if(activity == null) {
                                    reopen = true
                                } else {
                                    reopen = activity.scene != scene
                                }
                                if (reopen) {
                                    Logger.debug("DownloadEngine", "checkReopenUI for ${scene} yes!")
                                    val dialogType = DownloadDialogType.DOWNLOAD_PROGRESS.value
                                    request.body.putInt("download_dialog_type", dialogType)
                                    val downloadStatus = downloadManager.getDownloadStatus(downloadRequest)
                                    val totalBytes = downloadStatus.totalBytes
                                    var percent: Int
                                    // Progress base falls back from totalBytes to
                                    // fallbackTotalBytes and finally to 0 when neither is
                                    // positive, so the percentage is never computed against a zero
                                    // size.
                                    if (totalBytes > 0) {
                                        val downloadSize = totalBytes
                                        val downloadedBytes = downloadStatus.downloadedBytes
                                        percent = ConfigProvider.getPercentage(downloadedBytes, downloadSize)
                                    } else {
                                        val fallbackTotalBytes = downloadStatus.fallbackTotalBytes
                                        if (fallbackTotalBytes > 0) {
                                            val downloadSize = fallbackTotalBytes
                                            val downloadedBytes = downloadStatus.downloadedBytes
                                            percent = ConfigProvider.getPercentage(downloadedBytes, downloadSize)
                                        } else {
                                            percent = 0
                                        }
                                    }

                                    request.body.putInt("download_progress_init", percent)
                                    val reopenUiCallback = ReopenUiCallback(scene,downloadClient,downloadManager,downloadRequest,request)
                                    // Job 0 on the UI handler stores the reopen callback as this
                                    // scene's listener before the privacy request continues.
                                    val runnable = TaskRunnable(0,scene,reopenUiCallback)
                                    DownloadUi.handler.value.post(runnable)
                                    // Passes 0 as the last argument, while the fresh UI path below
                                    // passes 1 with an otherwise identical argument list.
                                    val cb = DownloadCallback(downloadManager,request,downloadRequest,scene,downloadClient,0)
                                    DownloadUi.requestPrivacy(context,downloadRequest,cb)
                                }
                            }
                        } else {
                            val uiType = downloadRequest.uiFlag
                            // A new scene with flag -1 downloads without any dialog, listener
                            // registration or privacy request.
                            if (uiType == -1) {
                                downloadManager.downloadSilently(downloadClient,downloadRequest,request,scene)
                            } else {
                                // Flag 1 also downloads silently when privacy status is true and
                                // either no network is available or the connection is Wi-Fi or
                                // VPN; a metered connection with network therefore keeps the UI.
                                if ((uiType == 1) && ((!SystemUtils.isNetworkAvailable(context) || SystemUtils.isWifiOrVpnConnected(context)) && (AIQueryHelper.getPrivacyStatus(context)))) {
                                    Logger.debug("DownloadEngine", "start ${scene} downloadBySilence for light ui without metered!")
                                    downloadManager.downloadSilently(downloadClient,downloadRequest,request,scene)
                                } else {
                                    // For this one scene the display strings come from the app's
                                    // own resources and are copied into both the download request
                                    // and the request headers.
                                    if (scene == "device_llm") {
                                        downloadRequest.name = context.getString(R.string.download_world_ai_name)
                                        downloadRequest.dialogTitle = context.getString(R.string.download_world_dialog_title)
                                        downloadRequest.progressTitle = context.getString(R.string.download_world_progress_title)
                                        downloadRequest.pauseTitle = context.getString(R.string.download_world_pause_title)
                                        request.headers.putString("ai_name", downloadRequest.name)
                                        request.headers.putString("ai_dialog_title", downloadRequest.dialogTitle)
                                        request.headers.putString("progress_title", downloadRequest.progressTitle)
                                        request.headers.putString("pause_title", downloadRequest.pauseTitle)
                                    }
                                    Logger.info("DownloadEngine", "downloadByUI ${scene}")
                                    val headers = request.headers
                                    val packageName = headers.packageName
                                    val processName = headers.processName
                                    val appVersionName = headers.appVersionName
                                    val appVersionCode = headers.appVersionCode
                                    val sdkName = headers.sdkName
                                    val sdkCode = headers.sdkCode
                                    // Caller identity is rebuilt from the request headers and
                                    // handed to the UI callback.
                                    val callerInfo = CallerInfo(sdkCode, appVersionCode, packageName, processName, appVersionName, sdkName)
                                    val downloadPlan = downloadManager.resolveDownloadPlan(downloadRequest)
                                    val updateDue = UpdateRecord.shouldUpdate(packageName)

                                    val downloadType = downloadPlan.downloadType
                                    // A UI download proceeds when the plan reports a nonzero
                                    // download type or the caller's package is due for an update;
                                    // otherwise the scene is reported done with 0 and no UI is
                                    // shown.
                                    if ((downloadType != 0) || updateDue) {
                                        val downloadSize = downloadPlan.downloadSize
                                        // Size falls back from downloadSize to localSize; for
                                        // example downloadSize 0 and localSize 5000 give 5000, and
                                        // both at 0 give 100 shl 20, which is 104857600 bytes.
                                        val knownSize = downloadSize.takeIf { it > 0 } ?: downloadPlan.localSize
                                        // falls back to 100 MiB when no size is known
                                        val totalSize = (knownSize.takeIf { it > 0 } ?: (100L shl 20))

                                        request.body.putLong("total_need_download_size", totalSize)
                                        Logger.debug("DownloadEngine", "totalSize $totalSize")
                                        val downloadUiCallback = DownloadUiCallback(downloadManager,scene,callerInfo,downloadClient,downloadRequest,request,updateDue)
                                        // Registers the UI callback as this scene's listener
                                        // through job 0 before asking for privacy consent.
                                        val runnable = TaskRunnable(0,scene,downloadUiCallback)
                                        DownloadUi.handler.value.post(runnable)
                                        val cb = DownloadCallback(downloadManager,request,downloadRequest,scene,downloadClient,1)
                                        DownloadUi.requestPrivacy(context,downloadRequest,cb)
                                    } else {
                                        Logger.debug("DownloadEngine", "downloadByUI ${scene} no need download")
                                        downloadManager.notifySceneState(scene,SceneDownloadManager.STATE_DONE,0,downloadClient)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            14 -> { // starts a download group; flagged files make other running files yield
                val engine = firstField as DownloadEngine
                val mGroups = engine.groups
                val group = secondField as DownloadGroup
                val groupName = group.name
                // A duplicate group name is rejected with an error log only; the existing group
                // and its files are left untouched.
                if (mGroups.containsKey(groupName)) {
                    DownloadLog.error("downloadGroup already exist: " + groupName)
                } else {
                    val set = HashSet<FileTask>()
                    val groupTask = DownloadTask(groupName, set)

                    // The group is registered before any file is queued, so a second start of the
                    // same name during this loop is already rejected.
                    mGroups.put(groupName, groupTask)
                    DownloadLog.debug("TaiyiDownloader", "downloadGroup start: " + groupName)
                    val files = group.files
                    val pendingFiles = engine.pendingFiles
                    // First pass: a file that is already pending and not flagged paused gets its
                    // paused flag set when the incoming file is flagged, which the log reports as
                    // high priority.
                    for (f in files) {
                        val fileId = f.id
                        val fi = pendingFiles.get(fileId) as FileTask?
                        if (fi != null) {
                            val paused = fi.fileInfo.paused
                            if (!paused && f.paused) {
                                val fmt = "downloadGroup " + groupName + " modify " + fileId + " high priority!"
                                DownloadLog.warn("TaiyiDownloader", fmt)
                                fi.fileInfo.paused = true
                            }
                        }
                    }
                    // Second pass queues files in the order ConfigComparator(10) gives, so the
                    // comparator decides which flagged file triggers yielding first.
                    for (f in files.sortedWith(ConfigComparator(10))) {
                        val fileId = f.id
                        val existTask = pendingFiles.get(fileId) as FileTask?
                        val fileTask: FileTask
                        // An already pending file is reused and joins this group without being
                        // enqueued again.
                        if (existTask != null) {
                            DownloadLog.error("downloadFileInner already exist: " + fileId)
                            fileTask = existTask
                        } else {
                            val newTask = FileTask(f)
                            val brLazy = engine.fileDaoLazy
                            val paused = f.paused
                            // Only a flagged file can make other running files yield; an unflagged
                            // one is just enqueued.
                            if (paused) {
                                val pausedTasks = mutableMapOf<String, FileTask>()
                                val entrySet = pendingFiles.entries
                                for (entry in entrySet) {
                                    val key = entry.key
                                    val ftask = entry.value as FileTask
                                    val finfo = ftask.fileInfo
                                    // Counts pending tasks that are neither yielded nor flagged;
                                    // the new task is not yet in pendingFiles, so it is never
                                    // counted or yielded here.
                                    if ((ftask.state != DownloadState.YIELD) && (!finfo.paused)) {
                                        pausedTasks.put(key,ftask)
                                    }
                                }
                                // The threshold is strict: with 5 such tasks all 5 are yielded and
                                // cancelled, with 4 none are.
                                if(pausedTasks.size > 4) {
                                    val entrySet = pendingFiles.entries
                                    for (entry in entrySet) {
                                        val key = entry.key
                                        val ftask = entry.value as FileTask

                                        if ((!ftask.fileInfo.paused) && (ftask.state != DownloadState.YIELD)) {
                                            DownloadLog.debug("TaiyiDownloader", "yield: " + key)
                                            val ty = DownloadState.YIELD
                                            // The state is set to YIELD before cancel, so the same
                                            // task is skipped by later passes of this loop and by
                                            // the count above.
                                            ftask.state = ty
                                            val gdao = brLazy.value as TaskCallback
                                            gdao.cancel(key)
                                        }

                                    }
                                    val handler = engine.handler
                                    val resumeRunnable = engine.resumeRunnable
                                    // The resume check keeps at most one resumeRunnable queued,
                                    // 2000 ms after the first yield; later yields before it runs
                                    // do not push it back.
                                    if (!handler.hasCallbacks(resumeRunnable)) {
                                        handler.postDelayed(resumeRunnable, 2000L)
                                    }
                                }
                            }
                            // Stored in pendingFiles before enqueue, so the duplicate checks above
                            // see it on the next file or group.
                            pendingFiles.put(fileId, newTask)
                            DownloadLog.info("TaiyiDownloader", "downloadFileInner start: " + f + ". priority = " + f.paused)
                            (brLazy.value as TaskCallback).enqueue(newTask)
                            fileTask = newTask
                        }
                        // Every file, new or reused, ends up in the group's set.
                        set.add(fileTask)
                    }
                }
            }

            15 -> {
                val decorView = firstField as ViewGroup
                val contentView: View? = decorView.getChildAt(0)
                // A decor view with no children plays no animation and registers no listener.
                if (contentView != null) {
                    val state = miuix.appcompat.app.floatingactivity.FloatingAnimations.config(0)
                    val listener = miuix.appcompat.app.floatingactivity.OpenAnimationListener()
                    val activity = secondField as AppCompatActivity
                    // The listener holds the activity only weakly, so the running animation does
                    // not keep a finished activity reachable.
                    val activityWeak = WeakReference(activity) as WeakReference<AppCompatActivity>
                    listener.activityRef = activityWeak
                    state.addListeners(listener)
                    miuix.appcompat.app.floatingactivity.FloatingAnimations.playOpen(contentView, state)
                }
            }

            16 -> {
                val popWin = firstField as PopupLayoutHook
                val delegate = popWin.popup as ListPopup
                val contentView = delegate.contentContainer
                // Showing is skipped when the content container is missing or not attached to a
                // window, so a popup that was torn down is not reopened.
                if ((contentView != null) && (contentView.isAttachedToWindow())) {
                    val anchor = secondField as View
                    delegate.showAt(anchor)
                }
            }

            17 -> { // re-shows the popup when the screen density changes
                val listPopupWindow= firstField as PopupConfigCallback
                val listPopup = listPopupWindow.popup
                // The anchor is looked up before any rebuild and reused both for re-showing and
                // for the layout listener below.
                val anchorView = listPopup.findAnchorView()
                val isShowing = listPopup.isShowing()
                // A rebuild happens only for a showing popup that opts into density changes, and
                // only when densityDpi actually differs, for example 440 to 480.
                if (isShowing && listPopup.followsDensityChange) {
                    val new_config = secondField as Configuration
                    val new_density = new_config.densityDpi
                    val old_density = listPopup.densityDpi
                    if (new_density != old_density) {
                        listPopup.densityDpi = new_density
                        listPopup.prepareContent(null)
                        var context = listPopup.context
                        var actContext: Activity? = null
                        // Walks the ContextWrapper chain to the first Activity; a chain that ends
                        // in a non-wrapper context leaves actContext null and skips the re-show.
                        while (context is ContextWrapper) {
                            if (context is Activity) {
                                actContext = context
                                break
                            }
                            context = context.baseContext
                        }
                        // The re-show is skipped for a destroyed or finishing activity, though the
                        // stored density and prepared content were already updated.
                        if ((actContext != null) && (!actContext.isDestroyed) && (!actContext.isFinishing)) {
                            val dismiss_listener = listPopup.dismissListener
                            // The dismiss listener is cleared around dismiss() and restored
                            // afterwards, so this internal re-show does not report a dismissal.
                            listPopup.dismissListener = null
                            listPopup.dismiss()
                            listPopup.dismissListener = dismiss_listener
                            listPopup.contentContainer.removeAllViews()
                            listPopup.contentView = null
                            // The popup is re-shown only if canShowAt accepts the anchor;
                            // otherwise it stays dismissed after the rebuild.
                            val check_anchor = listPopup.canShowAt(anchorView)
                            if (check_anchor) {
                                listPopup.showAsDropDown(anchorView)
                            }
                        }
                    }
                }
                if (anchorView != null) {
                    val g1_registered = listPopup.layoutListenerAdded
                    // The flag keeps the global layout listener from being added twice to the
                    // anchor's view tree across repeated runs.
                    if(!(g1_registered)) {
                        listPopup.layoutListenerAdded = true
                        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(listPopup.globalLayoutListener)
                    }
                }
                // A dismissal requested earlier is carried out here, after the anchor listener is
                // in place.
                if (listPopup.pendingDismiss) {
                    listPopup.dismiss()
                }
            }

            18 -> {
                val eventHub = firstField as EventExecutor
                val evtMap = eventHub.observers
                val usr_evt = secondField as miuix.core.util.SoftCachedProvider

                // The same event object goes to every observer in the map's iteration order; an
                // empty map delivers nothing.
                for (entry in evtMap) {
                    val observer = entry.value as EventObserver
                    observer.onEvent(usr_evt)
                }
            }

            else -> {
                // Any type number outside 0 to 18, including a negative one, lands here and treats
                // the arguments as a font callback and a typeface.
                val textView = firstField as ResourcesCompat.FontCallback
                val typeface = secondField as Typeface
                textView.onFontRetrieved(typeface)
            }
        }
    }

    /**
     * @param kind selects which task [run] performs
     * @param primary first argument of the task
     * @param secondary second argument of the task
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        // Nothing is checked here; a kind or argument that does not match what run() expects only
        // fails when run() casts it.
        this.taskType = kind
        this.firstField = primary
        this.secondField = secondary
    }

    /**
     * Requests an update from the download manager of [context].
     */
    constructor(context: Context, name: String) {
        // Stores name first and context second, the order job 9 reads them in.
        this.taskType = 9
        this.firstField = name
        this.secondField = context
    }

    /**
     * Animates the first child of [decorView] for [activity].
     */
    constructor(observer: SingleAppFloatingLifecycleObserver, decorView: View, activity: AppCompatActivity) {
        // Stores the decor view first and the activity second, the order job 15 casts them in.
        this.taskType = 15
        this.firstField = decorView
        this.secondField = activity
    }
}
