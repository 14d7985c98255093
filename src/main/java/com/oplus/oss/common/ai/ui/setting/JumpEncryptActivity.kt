/*
 * Acts as a pass-through screen that asks the settings app to confirm the privacy password and
 * reports the outcome to a caller over a binder callback. onCreate reads the callback binder from
 * the PRIVACY_BUNDLE_DATA bundle, sets up edge-to-edge drawing, then launches the confirm screen.
 * When that screen returns, the result goes to the callback, and this activity finishes and
 * removes its task.
 */
package com.oplus.oss.common.ai.ui.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.common.utils.DmpLog

class JumpEncryptActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "JumpEncryptActivity"
        private const val PRIVACY_ACTION = "oplus.intent.action.settings.PRIVACY_PWD_CONFIRM"
        private const val SETTING_PACKAGE_NAME = "com.android.settings"
        /**
         * Public keys the caller uses to pass a bundle holding the callback binder.
         */
        const val PRIVACY_BUNDLE_DATA = "privacy_bundle_data"
        const val PRIVACY_BINDER_CALLBACK = "privacy_binder_callback"
    }

    private var binderCallback: IApiCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.getBundleExtra(PRIVACY_BUNDLE_DATA)
        // binderCallback stays null when the binder is absent,
        // and the result is then dropped.
        binderCallback = IApiCallback.Stub.asInterface(bundle?.getBinder(PRIVACY_BINDER_CALLBACK))
        adaptEdgeToEdge()
        launchActivity()
    }

    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            val navigationBarsInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            window.decorView.setPadding(0, 0, 0, navigationBarsInsets.bottom)
            insets
        }
    }

    private fun launchActivity() {
        // Registration happens during onCreate, since the result API requires it before the
        // activity starts.
        val resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
                DmpLog.info(TAG, "startActivityForResult resultCode : ${activityResult.resultCode}")
                // RESULT_OK maps to 0, and any other code, including a back press, maps to -2001.
                binderCallback?.onResult(
                    if (activityResult.resultCode == Activity.RESULT_OK) 0 else -2001,
                    "",
                    Bundle()
                )
                finishAndRemoveTask()
            }
        val intent = Intent()
        intent.action = PRIVACY_ACTION
        // Setting the package restricts the intent to the settings app, so only it can handle the
        // action.
        intent.`package` = SETTING_PACKAGE_NAME
        resultLauncher.launch(intent)
    }

}
