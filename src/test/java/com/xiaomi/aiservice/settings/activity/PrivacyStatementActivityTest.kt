/*
 * Checks the consent flow that a download needing privacy consent triggers. open clears the stored
 * consent, asks DownloadUi.requestPrivacy, checks that the started intent resolves to
 * PrivacyStatementActivity, and builds that activity. answer takes the security center intent the
 * screen started for a result, runs PermissionDeclareActivity on it, clicks one button and feeds
 * the dialog's result back through receiveResult. Every code given to the requestPrivacy callbacks
 * is collected, so each test checks the stored status, those codes and the screen's result
 * together.
 */
package com.xiaomi.aiservice.settings.activity

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import android.widget.Button
import app.ai.remote.AIQueryHelper
import app.ai.task.DownloadUi
import app.download.request.DownloadRequest
import com.xiaomi.aiservice.AppTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import securitycenter.PermissionDeclareActivity

/**
 * Job 10: a download that needs consent opens the privacy screen (DownloadUi.requestPrivacy); it asks
 * the security center's consent dialog (stand-in) and stores the answer.
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyStatementActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every code passed to a requestPrivacy callback, in call order; a new list for each test
     * instance.
     */
    private val codes = ArrayList<Int>()
    /**
     * Kept so that close can destroy the screen after each test; it stays null if open never ran.
     */
    private var screen: ActivityController<PrivacyStatementActivity>? = null

    @After
    fun close() {
        screen?.destroy()
    }

    @Test
    fun agreeStoresConsentAndReturnsOk() {
        val activity = open()
        answer(activity, "Agree")

        assertTrue(AIQueryHelper.getPrivacyStatus(app))
        // A single callback with 0 shows that the agreed answer was reported once.
        assertEquals(listOf(0), codes)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Granted now: the next download goes on without the screen.
        shadowOf(app).clearNextStartedActivities()
        DownloadUi.requestPrivacy(app, DownloadRequest(), { codes.add(it) })
        assertEquals(listOf(0, 0), codes)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refuseStoresItOffAndRetryAsksAgain() {
        val activity = open()
        // -3: the dialog is asked once more, nothing is stored yet.
        val first = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(first, -3, null)
        assertEquals(emptyList<Int>(), codes)
        assertFalse(activity.isFinishing)

        answer(activity, "Disagree")
        assertFalse(AIQueryHelper.getPrivacyStatus(app))
        // Disagreeing reports 10214 once; the earlier -3 added nothing to the list.
        assertEquals(listOf(10214), codes)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    /** The download's consent request starts the screen by its action; the test runs it. */
    private fun open(): PrivacyStatementActivity {
        AppTestEnv.untaggedBuild()
        // Consent is forced off, so requestPrivacy starts the screen instead of answering at once.
        AIQueryHelper.setPrivacyStatus(app, false)
        DownloadUi.requestPrivacy(app, DownloadRequest().apply { scene = "ocr_scene" }, { codes.add(it) })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.xiaomi.aiservice.PRIVACY_STATEMENT", intent.action)
        // Resolving through the package manager checks that the manifest maps the action to this
        // activity.
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(PrivacyStatementActivity::class.java.name, resolved)
        // setup takes the screen through creation, during which it starts the consent request that
        // answer and the retry test read.
        screen = Robolectric.buildActivity(PrivacyStatementActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /**
     * Catches the intent the screen started, runs the consent dialog (stand-in) on it, clicks
     * [choice] and hands its result back.
     */
    private fun answer(activity: PrivacyStatementActivity, choice: String) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE", request.action)
        assertEquals("com.miui.securitycenter", request.`package`)
        val dialog = Robolectric.buildActivity(PermissionDeclareActivity::class.java, android.content.Intent(request)).setup().get()
        // The buttons are direct children of the content's first view group; single fails unless
        // exactly one has this text.
        val root = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text == choice }.performClick()
        // The dialog's result code and data reach the screen as if returned by the system.
        shadowOf(activity).receiveResult(request, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
    }
}
