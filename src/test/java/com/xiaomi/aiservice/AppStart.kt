package com.xiaomi.aiservice

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android would, with the log on stdout: the Application from the manifest
 * (Robolectric creates it and runs onCreate), then BOOT_COMPLETED to the receivers that the
 * manifest declares. Not part of the test run: `mvn -q test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    init {
        ShadowLog.stream = System.out
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AppTestEnv.awaitReady(app)
        // The init callback's own background work (the pre-install check) has a moment to log.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // Android grants the install-time permissions that the manifest asks for.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
