package com.xiaomi.aiservice

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        val app = RuntimeEnvironment.getApplication()
        println("APP " + app.javaClass + " " + app.getString(R.string.app_name))
    }
}
