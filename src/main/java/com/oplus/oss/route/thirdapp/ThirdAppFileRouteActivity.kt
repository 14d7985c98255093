/*
 * Shows a confirmation dialog offering to open a named file in another app. When the user
 * confirms, it checks the app is installed and not hidden, copies the file name to the clipboard,
 * and asks SimulateClickManager to open that app's file search. If the detection callback reports
 * false, the app is launched normally instead. The activity's task is removed when the dialog is
 * confirmed or dismissed. The dialog field links the show step to the later button styling and the
 * dismiss handling.
 */
package com.oplus.oss.route.thirdapp

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.oplus.filemanager.simulateclick.InputDataBean
import com.oplus.filemanager.simulateclick.SimulateClickManager
import com.oplus.filemanager.simulateclick.sdk.R
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.route.thirdapp.ThirdAppHelper.drawableToBitmap
import com.oplus.oss.route.thirdapp.ThirdAppHelper.getThirdAppColor
import com.oplus.oss.route.thirdapp.ThirdAppHelper.getThirdAppIcon
import com.oplus.oss.route.thirdapp.ThirdAppHelper.getThirdAppName
import com.oplus.oss.route.thirdapp.ThirdAppHelper.isAppInHideMode
import com.oplus.oss.route.thirdapp.ThirdAppHelper.isPackageInstalled

class ThirdAppFileRouteActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IRoute.ThirdAppFileRouteActivity"
        private const val KEY_PKG = "pkg"
        private const val KEY_FILE_NAME = "file_name"
    }

    /**
     * Assigned from show(), so the button lookups and the dismiss listener reach the shown dialog
     * through this field.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keys are checked again here because this activity can receive any intent, not only
        // the one built by ThirdAppFileRoute.
        val extras = intent.extras ?: run {
            DmpLog.report(TAG, "route. extras is null.")
            return
        }

        val pkg = extras.getString(KEY_PKG)
        if (pkg.isNullOrBlank()) {
            DmpLog.report(TAG, "route. pkg is null.")
            return
        }

        val fileName = extras.getString(KEY_FILE_NAME)
        if (fileName.isNullOrBlank()) {
            DmpLog.report(TAG, "route. fileName is null.")
            return
        }

        showJumpDialog(this, InputDataBean(fileName, pkg))
    }

    /**
     * The positive label is the formatted resource text with the app name inserted, then turned
     * into a span carrying the app icon.
     */
    private fun showJumpDialog(context: Context, thirdAppData: InputDataBean) {
        val thirdAppName = getThirdAppName(context, thirdAppData.packageName)
        val positiveText = String.format(
            context.getString(R.string.common_app_jump_dialog_positive_button),
            thirdAppName
        )
        val buttonText = buildTitleSpan(context, positiveText, thirdAppData.packageName)

        // copyAndJump runs before finishAndRemoveTask, so the clipboard copy, the search request
        // and the toast are issued while the activity still exists.
        val confirmListener = DialogInterface.OnClickListener { _, _ ->
            copyAndJump(context, thirdAppData, thirdAppName)
            finishAndRemoveTask()
        }

        dialog = COUIAlertDialogBuilder(context).apply {
            setTitle(R.string.common_app_jump_dialog_title)
            setMessage(R.string.common_app_jump_dialog_description)
            setPositiveButton(buttonText, confirmListener, true)
            setNegativeButton(R.string.common_app_jump_dialog_cancel_button, null)
            // Cancelling, tapping outside or any other dismissal also ends the task, so the
            // activity never stays open without its dialog.
            setOnDismissListener {
                dialog?.dismiss()
                finishAndRemoveTask()
            }
        }.show()

        // The buttons exist only after show(), which is why they are styled after the builder
        // returns; android.R.id.button1 and button2 are the standard positive and negative dialog
        // button ids.
        val positiveButton = dialog?.findViewById<COUIButton>(android.R.id.button1)
        val negativeButton: Button? = dialog?.findViewById(android.R.id.button2)
        val buttonRgb = getThirdAppColor(context, thirdAppData.packageName)
        positiveButton?.setDrawableColor(buttonRgb)
        positiveButton?.setStrokeColor(buttonRgb)
        positiveButton?.invalidate()
        negativeButton?.setTextColor(buttonRgb)
    }

    private fun copyAndJump(
        context: Context,
        thirdAppData: InputDataBean,
        thirdAppName: String?
    ) {
        val packageName = thirdAppData.packageName
        val isHideApp = isAppInHideMode(packageName)
        val isThirdAppInstalled = isPackageInstalled(context, packageName)
        val isNotInstallApp = !isThirdAppInstalled

        // A hidden app or a missing package stops here with only the not-found toast, so nothing
        // is copied to the clipboard.
        if (isHideApp || isNotInstallApp) {
            showAppNotFoundToast(context)
            DmpLog.report(
                TAG,
                "processCopyAndJumpThirdApp App hide $isHideApp, not Install $isNotInstallApp, packageName $packageName"
            )
            return
        }

        // The file name goes to the clipboard before the search starts, so it is already there
        // when the other app opens.
        copyToClipboard(context, thirdAppData.fileName)
        startSearchFile(context, thirdAppData.packageName, thirdAppData.fileName)
        showCopiedToast(context, thirdAppName)
    }

    /**
     * The chain names the target app, the file to search for and a detection callback, and runs
     * only when execute is called with the context.
     */
    private fun startSearchFile(context: Context, targetApp: String, fileName: String?) {
        SimulateClickManager.callOnApp(targetApp)
            .openSearchFile(fileName)
            .onDetectedCallback { onScriptDetected ->
                jumpAuto(context, targetApp, onScriptDetected)
            }
            .execute(context)
    }

    private fun jumpAuto(context: Context, targetApp: String, onScriptDetected: Boolean) {
        DmpLog.info(TAG, "jumpToThirdAppAuto: onScriptDetected=$onScriptDetected")
        // Only a false detection result triggers a plain launch; when it is true nothing more is
        // done here.
        if (!onScriptDetected) {
            launchApp(context, targetApp)
        }
    }

    /**
     * A null content leaves the clipboard unchanged.
     */
    @SuppressLint("ClipboardManagerDetector")
    private fun copyToClipboard(context: Context, content: String?) {
        if (content != null) {
            val clipboard =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", content)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * getLaunchIntentForPackage may return null; any Throwable from resolving or starting the app
     * is logged rather than thrown.
     */
    private fun launchApp(context: Context, targetApp: String) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(targetApp)
            launchIntent?.addCategory(Intent.CATEGORY_LAUNCHER)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "jump to $targetApp error", e)
        }
    }

    private fun showAppNotFoundToast(context: Context) {
        val notFoundMessage =
            context.getString(R.string.common_app_jump_toast_app_not_found)
        Toast.makeText(context, notFoundMessage, Toast.LENGTH_SHORT).show()
    }

    private fun showCopiedToast(context: Context, thirdAppName: String?) {
        val baseToast = context.getString(R.string.common_app_jump_toast)
        // With no app name, no copied toast is shown at all.
        if (thirdAppName != null) {
            val toastContent =
                String.format(
                    baseToast,
                    thirdAppName
                )
            Toast.makeText(context, toastContent, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Falls back to plain text when the icon cannot be turned into a bitmap; otherwise the title
     * must be at least one character long, because setSpan over range 0 to 1 throws on an empty
     * string.
     */
    private fun buildTitleSpan(
        context: Context,
        title: String,
        targetApp: String
    ): Spannable {
        val size =
            context.resources.getDimensionPixelSize(R.dimen.dialog_padding_between_icon_text)
        val icon = getThirdAppIcon(context, targetApp)
        val bitmap = drawableToBitmap(icon)
        if (bitmap == null) {
            return SpannableString(title)
        }

        // The app icon is drawn over the first character of the button text.
        val span = BitmapMarginSpan(bitmap, size)
        val text = SpannableStringBuilder(title)
        text.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}
