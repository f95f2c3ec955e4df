package com.xiaomi.aiservice

import ai.runtime.Logger
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.xiaomi.aiservice.JobTestSupport.app
import com.xiaomi.aiservice.JobTestSupport.scheduler
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: the boot broadcast schedules the boot-launch job; the secret code turns debug logging on. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootSchedulesTheBootLaunchJobWithItsDelaysAndConstraints() {
        // granted at install on a device (a normal permission); it lets the job survive a reboot
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED)
        scheduler(app).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        val job = scheduler(app).getPendingJob(2004)!!
        assertEquals(ComponentName(app, AIJobService::class.java), job.service)
        assertEquals(120000L, job.minLatencyMillis)
        assertEquals(300000L, job.maxExecutionDelayMillis)
        assertTrue(job.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(job.isRequireCharging && job.isRequireDeviceIdle && job.isRequireBatteryNotLow && job.isRequireStorageNotLow)
        assertTrue(job.isPersisted)
    }

    @Test
    fun onlyTheAppsSecretCodeTurnsDebugLoggingOn() {
        Logger.debugEnabled = false
        SdkLog.enable(false)
        // Robolectric registers manifest receivers by action alone (their <data> is dropped), so the
        // dialer's broadcast is handed to the receiver as the system would deliver it
        val receiver = BootReceiver()
        receiver.onReceive(app, Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://46464")))
        assertFalse(Logger.debugEnabled || SdkLog.debugEnabled)

        receiver.onReceive(app, Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://46463")))
        assertTrue(Logger.debugEnabled && SdkLog.debugEnabled)
        Logger.debugEnabled = false
        SdkLog.enable(false)
    }
}
