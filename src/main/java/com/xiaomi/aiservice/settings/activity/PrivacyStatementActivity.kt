/*
 * Shows the system consent dialog as soon as the activity is created, passing agreement and policy
 * links for the device locale, and hands the outcome to PrivacyResultListener. A shared flag marks
 * the window as showing from onCreate until onDestroy. If the dialog cannot be launched, the error
 * is logged, a privacy change is reported with code 10212, and the activity finishes as canceled.
 */
package com.xiaomi.aiservice.settings.activity

import ai.runtime.Logger
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.download.AtomicFutureHelper
import com.xiaomi.aiservice.R
import privacy.PrivacyResultListener
import app.ai.task.DownloadUi.notifyPrivacyChange
import java.util.Locale

class PrivacyStatementActivity : AppCompatActivity() {
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    var extras: Bundle? = null

    companion object {
        private const val RESULT_CANCELED = 0
        /**
         * RESULT_CANCELED matches the platform's 0, so REQUEST_CODE is 2.
         */
        const val REQUEST_CODE = RESULT_CANCELED + 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_agreement)
        AtomicFutureHelper.isPrivacyWindowShowing = true
        extras = intent?.extras
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started; requestCtaDialog depends on it being set.
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PrivacyResultListener(this))
        requestCtaDialog()
    }

    /** Asks the consent dialog again (its result -3). */

    fun requestCtaDialog() {
        val requestAgreementIntent = Intent()
        requestAgreementIntent.setPackage("com.miui.securitycenter")
        requestAgreementIntent.putExtra(
            "user_agreement",
            "https://terms.example/doc/eula/${Locale.getDefault().language}_${Locale.getDefault().country}.html"
        )
        requestAgreementIntent.putExtra(
            "privacy_policy",
            "https://privacy.example/AIService/${Locale.getDefault().language}_${Locale.getDefault().country}"
        )
        requestAgreementIntent.putExtra("app_name", getString(R.string.app_name))
        requestAgreementIntent.putExtra("mandatory", true)
        requestAgreementIntent.action = "miui.intent.action.SYSTEM_PERMISSION_DECLARE"
        requestAgreementIntent.putExtra("optional_perm_show", false)
        requestAgreementIntent.putExtra("all_purpose", getString(R.string.purpose))
        // Launching throws when no activity answers the action, such as on devices without that
        // package.
        try {
            activityResultLauncher.launch(requestAgreementIntent)
        } catch (e: Exception) {
            Logger.error("PrivacyStatementActivity", "requestCtaDialog error $e")
            notifyPrivacyChange(10212)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AtomicFutureHelper.isPrivacyWindowShowing = false
    }
}
