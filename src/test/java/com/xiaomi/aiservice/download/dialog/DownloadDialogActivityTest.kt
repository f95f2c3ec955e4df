/*
 * Drives DownloadDialogActivity through the screens DownloadUi.startDownloadUi opens for a scene.
 * The flows covered are consent, network and storage checks, mobile data, progress and background
 * notification. A scene listener records every callback as a string in one list, so the order of
 * calls within a test can be checked. Free space comes from ShadowStatFs, and the network from
 * setNetwork. Each click idles the main looper before the next check. Tests that put a
 * SceneDownload into the shared engine's activeTasks remove it at the end, because the engine
 * outlives a test.
 */
package com.xiaomi.aiservice.download.dialog

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ai.task.DownloadEventTask
import app.ai.task.DownloadProgressTask
import app.ai.task.DownloadUi
import app.ai.task.DownloadDialogListener
import app.cache.Statistics
import app.download.AtomicFutureHelper
import com.xiaomi.aiservice.JobTestSupport.setNetwork
import com.xiaomi.aiservice.R
import com.xiaomi.aiservice.download.DownloadManager
import com.xiaomi.aiservice.download.SceneDownload
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs

/**
 * Job 9: a scene's download asks through DownloadDialogActivity (the scene's DownloadCallback starts it
 * with DownloadUi.startDownloadUi once consent is there);
 * each button goes where PubSubConfigManager sends it, and the download notification shows the
 * progress and the end.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadDialogActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** What the scene's listener (DownloadUiCallback in the app) is told. */
    private val events = ArrayList<String>()
    /**
     * Each callback adds one entry, so the whole run of callbacks in a test compares as one list.
     */
    private val listener = object : DownloadDialogListener {
        override fun onCancel(scene: String) { events.add("cancel:$scene") }
        override fun onReject(code: Int) { events.add("reject:$code") }
        override fun onFail(code: Int) { events.add("fail:$code") }
        // Records only the allow_mobile_network flag of the agreed snapshot, which is false on
        // Wi-Fi and true for the metered path.
        override fun onAgree(snapshot: Bundle) { events.add("agree:${snapshot.getBoolean("allow_mobile_network")}") }
    }

    @Test
    fun confirmOnWifiDownloadsWithProgressDialogAndNotification() {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // 1 GiB free, far more than the 3 MiB the request needs.
        freeSpace(1L shl 30)
        val activity = open("ocr_scene")

        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Get OCR?", shadowOf(dialog).title)
        // The message is built from ai_name and total_need_download_size: 3L shl 20 bytes shows as
        // "3 MB".
        assertEquals("ocr.apk\n3 MB", shadowOf(dialog).message)
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Download")

        // Wi-Fi and room: the progress dialog, and the scene downloads without mobile data.
        assertEquals(listOf("agree:false"), events)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        val view = shadowOf(dialog).view!!
        assertEquals("Getting OCR", view.findViewById<TextView>(R.id.app_download_progress_title)!!.text)
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        // The engine's progress reaches the dialog (the engine posts these tasks; its context
        // may be an earlier test's application).
        val engine = DownloadManager.holder.get(app).engine
        // The progress task reads the scene's record from activeTasks, so the record is added here
        // and removed at the end of the test.
        engine.activeTasks["ocr_scene"] = SceneDownload("ocr_scene", activity.downloadRequest!!, Statistics()).apply {
            state = 3; totalBytes = 4000; downloadedBytes = 1000
        }
        // 1000 of 4000 bytes gives 25 percent on the bar and in the text.
        DownloadProgressTask(app, "ocr_scene", 1000, 4000, 0).run()
        assertEquals(25, view.findViewById<ProgressBar>(R.id.app_download_progress)!!.progress)
        assertEquals("Downloaded 25%", view.findViewById<TextView>(R.id.app_download_progress_text)!!.text.toString())

        // "Run in background" asks for the notification permission first; then the notification
        // takes over.
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Run in background")
        assertFalse(activity.isFinishing)
        // The activity stays open and requests exactly one permission, POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Request code 100 with grant result 0 (PERMISSION_GRANTED) is the reply that finishes the
        // activity and posts the notification.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertTrue(activity.isFinishing)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var posted = notifications.allNotifications.single()
        assertEquals("com.xiaomi.aiservice.channel.download", posted.channelId)
        assertEquals("Getting OCR", shadowOf(posted).contentTitle)
        assertEquals("25%", shadowOf(posted).contentText.toString())
        assertEquals(25, shadowOf(posted).progress)

        // The scene ends downloaded: the notification says so.
        DownloadEventTask(app, "ocr_scene", 4, 0).run()
        posted = notifications.allNotifications.single()
        assertEquals("Download complete", shadowOf(posted).contentText.toString())
        assertEquals(100, shadowOf(posted).progress)
        engine.activeTasks.remove("ocr_scene")
    }

    @Test
    fun confirmChecksNetworkThenSpaceThenWifi() {
        // No network: reported as 11100 and the screen closes.
        setNetwork(null)
        // With no network, the first "Download" reports fail:11100 straight away and closes the
        // screen.
        var activity = open("s_offline")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Download")
        assertEquals(listOf("fail:11100"), events)
        assertTrue(activity.isFinishing)

        // Too little room (two thirds of the free space): the no-space dialog, whose one button closes.
        events.clear()
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        // 4 MiB free: two thirds of it is about 2.67 MiB, which is below the 3 MiB needed, so the
        // no-space dialog shows.
        freeSpace(4L shl 20)
        activity = open("s_full")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Download")
        assertEquals(listOf("fail:10710"), events)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Not enough storage", shadowOf(dialog).title)
        assertEquals(app.getString(R.string.app_no_available_storage_content), shadowOf(dialog).message)
        // The no-space dialog has only one button; the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(activity.isFinishing)
        click(dialog, DialogInterface.BUTTON_POSITIVE, "OK")
        assertTrue(activity.isFinishing)

        // Mobile data: the metered dialog; for a scene that asks only then (ui flag 1) "Download"
        // starts it on mobile data without a progress dialog.
        events.clear()
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        freeSpace(1L shl 30)
        // ui flag 1 on cellular adds the metered dialog. Nothing reaches the listener until its
        // own "Download" is pressed.
        activity = open("s_metered", uiFlag = 1)
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Download")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Mobile network", shadowOf(dialog).title)
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals(emptyList<String>(), events)
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Download")
        assertEquals(listOf("agree:true"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelAndDismissReportTheirCodes() {
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        freeSpace(1L shl 30)
        // On cellular, the first dialog's "Not now" reports reject:10728.
        var activity = open("c_confirm")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "Not now")
        assertTrue(activity.isFinishing)

        open("c_metered")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Download")
        // Cancelling the metered dialog reports reject:10727.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "Cancel")

        // Back on Wi-Fi, agreeing opens the progress dialog, and its Cancel reports cancel with
        // the scene name.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        open("c_progress")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Download")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "Cancel")

        // A dialog that goes away with no button pressed.
        activity = open("c_gone")
        // Dismissing with no button pressed reports fail:10726 once the looper runs, and the
        // activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("reject:10728", "reject:10727", "agree:false", "cancel:c_progress", "fail:10726"), events)
    }

    @Test
    fun notificationShowsFailureThenGoesOnCancel() {
        val engine = DownloadManager.holder.get(app).engine
        // The pause_title header is kept in the parsed request and becomes the notification title
        // when the scene fails.
        val request = AtomicFutureHelper.parseRequest(aiRequest("n_scene", 0).apply { headers.putString("pause_title", "OCR paused") })
        engine.activeTasks["n_scene"] = SceneDownload("n_scene", request, Statistics()).apply {
            state = 3; totalBytes = 100; downloadedBytes = 10
        }
        DownloadUi.showDownloadNotification(app, request)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // 10 of 100 bytes shows as "10%".
        assertEquals("10%", shadowOf(notifications.allNotifications.single()).contentText.toString())

        // Failed (5): the request's pause title stands as the notification's title.
        DownloadEventTask(app, "n_scene", 5, 0).run()
        assertEquals("OCR paused", shadowOf(notifications.allNotifications.single()).contentTitle)

        // Cancelled (6): the notification goes, and with the last one the channel.
        DownloadEventTask(app, "n_scene", 6, 0).run()
        assertEquals(0, notifications.allNotifications.size)
        // Removing the last download notification also deletes its channel.
        assertEquals(null, manager.getNotificationChannel("com.xiaomi.aiservice.channel.download"))
        engine.activeTasks.remove("n_scene")
    }

    /**
     * Requests default to 3 MiB (3L shl 20) to download.
     */
    private fun aiRequest(scene: String, uiFlag: Int, size: Long = 3L shl 20): AIRequest {
        val request = AIRequest.CREATOR.createDownloadRequest(app)
        request.headers.putString("ai_scene", scene)
        request.headers.putString("ai_name", "ocr.apk")
        request.headers.putString("ai_dialog_title", "Get OCR?")
        request.headers.putString("progress_title", "Getting OCR")
        request.headers.putInt("download_ui_flag", uiFlag)
        request.body.putLong("total_need_download_size", size)
        return request
    }

    private fun open(scene: String, uiFlag: Int = 0): DownloadDialogActivity {
        val request = aiRequest(scene, uiFlag)
        // The listener is registered under the scene before the UI starts, so the activity can
        // find it.
        DownloadUi.sceneListeners[scene] = listener
        // A return value of 0 is required before the activity intent is read.
        assertEquals(0, DownloadUi.startDownloadUi(app, request, AtomicFutureHelper.parseRequest(request)))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DownloadDialogActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume, so its first dialog is
        // already showing.
        return Robolectric.buildActivity(DownloadDialogActivity::class.java, intent).setup().get()
    }

    private fun click(dialog: AlertDialog, which: Int, text: String) {
        val button = dialog.getButton(which)
        assertNotNull(button)
        assertEquals(text, button.text)
        button.performClick()
        // Idling the main looper runs the work the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun freeSpace(bytes: Long) {
        // Blocks count 4096 bytes each, and total, free and available all get the same count: 1
        // GiB gives 262144 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (bytes / 4096).toInt(), (bytes / 4096).toInt(), (bytes / 4096).toInt())
    }
}
