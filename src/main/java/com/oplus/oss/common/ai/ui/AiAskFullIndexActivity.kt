/*
 * Shows a confirmation dialog that asks the user to rebuild the AI search index on behalf of a
 * calling package. A static starter packs the caller's package and a bundle holding a binder into
 * an intent. onCreate unpacks them, shows the dialog and records a display event. Confirming
 * starts a full index with the unpacked callback, and cancelling only records an event. Every exit
 * path, including dismissal and onStop, ends with finishAndRemoveTask, so the activity never stays
 * in the recent tasks.
 */
package com.oplus.oss.common.ai.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.R
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.indexengine.FullIndexManager

class AiAskFullIndexActivity : AppCompatActivity() {
    /**
     * Empty until onCreate reads the extra; showDialog treats an empty value as a reason to close
     * at once.
     */
    private var callPackage = ""
    private var binderCallback: IApiCallback? = null

    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        // The bottom padding equals the navigation bar inset, so the dialog content stays above
        // the bar while the window draws behind the cutout; the insets are returned unchanged so
        // other listeners still see them.
        window.decorView.setOnApplyWindowInsetsListener { decorView, insets ->
            val navbarInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            window.decorView.setPadding(0, 0, 0, navbarInsets.bottom)
            insets
        }
    }

    companion object {
        const val EXTRA_CALL_BINDER = "call_binder"
        private const val EXTRA_CALL_PACKAGE = "call_package"
        private const val EXTRA_BINDER_DATA = "binder_data"
        const val TAG = "AiAskFullIndexActivity"

        /**
         * The caller's binder must sit in resultBundle under EXTRA_CALL_BINDER, because onCreate
         * reads it from there.
         */
        fun startActivity(callPackage: String, resultBundle: Bundle) {
            val context = ContextUtils.getContext()
            val intent = Intent(context, AiAskFullIndexActivity::class.java).apply {
                putExtra(EXTRA_CALL_PACKAGE, callPackage)
                putExtra(EXTRA_BINDER_DATA, resultBundle)
                // Needed because the start uses the application context, which has no task to
                // launch into.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptEdgeToEdge()
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)
        callPackage = intent.getStringExtra(EXTRA_CALL_PACKAGE) ?: ""
        // When the binder is missing, the callback stays null and is still passed to
        // startFullIndex.
        binderCallback = IApiCallback.Stub.asInterface(intent.getBundleExtra(EXTRA_BINDER_DATA)?.getBinder(EXTRA_CALL_BINDER))
        showDialog()
        // The event is recorded even when showDialog has already called finish for a missing
        // package.
        AIAskEvent.AIAskFullIndexDialogEvent(
            System.currentTimeMillis().toString(), callPackage
        ).let {
            AIAskEvent.traceFullIndexDialog(it)
        }
    }

    private fun showDialog() {
        // Closes before any dialog is built, because getMessage and getAppName both depend on the
        // package name.
        if (TextUtils.isEmpty(callPackage)) {
            DmpLog.error(TAG, "call package is null")
            finish()
            return
        }
        COUIAlertDialogBuilder(this).setTitle(R.string.ai_update_index_title)
            .setMessage(getMessage()).setPositiveButton(R.string.ai_update_index_now) { dialog, _ ->
                analysisNow()
                dialog.dismiss()
                // Runs after the index request is handed off, so the activity can close without
                // waiting for the result.
                finishAndRemoveTask()
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                cancel()
                dialog.dismiss()
                finishAndRemoveTask()
            }.setCancelable(true).setOnDismissListener {
                finishAndRemoveTask()
            }.show()
    }

    private fun getMessage(): String {
        // These two hard-coded callers always get the message that lists every resource and skip
        // the config lookup.
        if (callPackage == "com.heytap.quicksearchbox" || callPackage == "com.heytap.speechassist") {
            return getAllResourcesMessage()
        } else {
            try {
                var resourceName: String? = null
                // A missing AI resource map fails the non-null assertion; the catch below then
                // falls back to the all-resources message.
                RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchResource()!!
                    .forEach { (t: String, values: AIResourceConfig) ->
                        if (values.getOriginalPackage().contains(callPackage)) {
                            // Every match overwrites the previous one, so the last matching entry
                            // in iteration order wins; a key with no known name sets null.
                            resourceName = getResourceName(t)
                        }
                    }
                // With no named resource, the caller's app label fills the placeholder; if the
                // package cannot be found, that error is also caught below.
                return getString(R.string.ai_update_index_res1, resourceName ?: getAppName())
            } catch (e: Exception) {
                return getAllResourcesMessage()
            }
        }
    }

    /**
     * Maps a config resource key to its display phrase. Both note keys share one phrase, and any
     * unknown key returns null, which makes getMessage fall back to the app name.
     */
    private fun getResourceName(resourceName: String): String? {
        when (resourceName) {
            "gallery" -> {
                return getString(R.string.ai_photo_name_sentence)
            }

            "calendar" -> {
                return getString(R.string.ai_calendar_name_sentence)
            }

            "file" -> {
                return getString(R.string.ai_document_name_sentence)
            }

            "settings" -> {
                return getString(R.string.ai_settings_name_sentence)
            }

            "com.oneplus.note#note" -> {
                return getString(R.string.ai_note_name_sentence)
            }

            "com.coloros.note#note" -> {
                return getString(R.string.ai_note_name_sentence)
            }

            else -> {
                return null
            }
        }
    }

    private fun getAppName(): String {
        return packageManager.getApplicationLabel(
            packageManager.getApplicationInfo(callPackage, PackageManager.GET_META_DATA)
        ).toString()
    }

    /**
     * Fills one template with the photo, note and to-do phrases in that order.
     */
    private fun getAllResourcesMessage() = getString(
        R.string.ai_update_index_res3, getString(R.string.ai_photo_name_sentence),
        getString(R.string.ai_note_name_sentence), getString(R.string.ai_todo_name_sentence)
    )

    private fun analysisNow() {
        // binderCallback may be null when the intent carried no binder.
        FullIndexManager.startFullIndex(binderCallback)
        AIAskEvent.AIAskFullIndexButtonClickEvent(
            System.currentTimeMillis().toString(), "agree"
        ).let {
            AIAskEvent.traceFullIndexButtonClick(it)
        }
    }

    /**
     * Closes the activity as soon as it leaves the foreground, so a backgrounded prompt cannot
     * come back later.
     */
    override fun onStop() {
        super.onStop()
        finishAndRemoveTask()
    }

    private fun cancel() {
        AIAskEvent.AIAskFullIndexButtonClickEvent(
            System.currentTimeMillis().toString(), "cancel"
        ).let {
            AIAskEvent.traceFullIndexButtonClick(it)
        }
    }
}
