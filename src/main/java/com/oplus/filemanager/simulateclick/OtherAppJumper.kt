/*
 * Shows a confirmation dialog whose positive button carries the target app's name, an optional
 * icon and the app's theme color, and on confirmation sends the user to that app with the file
 * name ready for search. The confirm listener calls copyAndJumpThirdApp. It first checks that the
 * app is visible and installed, then copies the file name to the clipboard and calls
 * jumpToThirdApp. jumpToThirdApp passes the package and file name to SimulateClickManager. Its
 * detection callback goes to handleScriptDetected, which opens the app's main screen for five
 * listed packages when detection reports false. The class holds no state, so each call stands on
 * its own.
 */
package com.oplus.filemanager.simulateclick

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.Button
import android.widget.Toast

import com.garberex.appcompat.button.COUIButton
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.oplus.filemanager.simulateclick.sdk.R

class OtherAppJumper {
    fun showJumpDialog(activity: Context, dataBean: InputDataBean) {
        val positiveButton = activity.getString(R.string.common_app_jump_dialog_positive_button)
        val thirdAppName = ThirdAppHelper.getAppName(activity, dataBean.packageName)
        val format = String.format(positiveButton, thirdAppName)
        val packageName = dataBean.packageName

        // Starts as the plain formatted label and is replaced below only when an icon bitmap
        // exists, so the button falls back to text alone.
        var span: CharSequence = SpannableString(format)
        val drawable = ThirdAppHelper.getAppIcon(activity, packageName)
        val padding = activity.resources.getDimensionPixelSize(R.dimen.dialog_padding_between_icon_text)
        val bitmap = drawable?.let { dr ->
            val w = dr.intrinsicWidth
            val h = dr.intrinsicHeight
            // Drawables without an intrinsic size report zero or negative values, and createBitmap
            // throws for those, so they yield no icon. For example, a 96x96 icon becomes a 96x96
            // ARGB bitmap.
            if (w > 0 && h > 0) {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                    val canvas = Canvas(bmp)
                    // Bounds cover the whole canvas, so the drawable is scaled to fill the bitmap
                    // exactly.
                    dr.setBounds(0, 0, canvas.width, canvas.height)
                    dr.draw(canvas)
                }
            } else null
        }


        bitmap?.let {
            val iconSpan = IconWrapSpan(it, padding)
            span = SpannableStringBuilder(format).apply {
                // The span covers index 0 to 1, the first character of the label, so the formatted
                // label must not be empty. Otherwise setSpan throws.
                setSpan(iconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        AppLog.debug(
            "OtherAppJumpper",
            "onClickThirdAppFile dataBean $dataBean, thirdAppName $thirdAppName, button:$format span:$span"
        )

        // Both click arguments are ignored. This listener is attached only to the positive button.
        val listener =
            DialogInterface.OnClickListener { _, _ ->
                copyAndJumpThirdApp(activity, dataBean, thirdAppName)
            }
        val dialogBuilder = COUIAlertDialogBuilder(activity)
        dialogBuilder.setTitle(R.string.common_app_jump_dialog_title)
        dialogBuilder.setMessage(R.string.common_app_jump_dialog_description)
        dialogBuilder.setPositiveButton(span, listener, true)
        // No listener is attached here, so no code of this class runs when the user cancels.
        dialogBuilder.setNegativeButton(R.string.common_app_jump_dialog_cancel_button, null)
        dialogBuilder.setBlurBackgroundDrawable(true)

        // The button views are looked up only after show(), because the dialog's views are created
        // when it is shown.
        val dialog = dialogBuilder.show()
        // button1 and button2 are the platform ids of the positive and negative dialog buttons.
        // The nullable lookups skip the styling if either one is absent.
        val positiveBtn = dialog.findViewById<COUIButton?>(android.R.id.button1)
        val negativeBtn = dialog.findViewById<Button?>(android.R.id.button2)
        val colorInt = ThirdAppHelper.getAppThemeColor(activity, dataBean.packageName)
        AppLog.info("OtherAppJumpper", "onClickThirdAppFile positiveButton $positiveBtn, colorInt $colorInt")
        // The positive button gets the app color as its fill and stroke and is then invalidated so
        // the new colors are drawn. The negative button gets it as text color.
        positiveBtn?.setDrawableColor(colorInt)
        positiveBtn?.setStrokeColor(colorInt)
        positiveBtn?.invalidate()
        negativeBtn?.setTextColor(colorInt)
    }

    fun copyAndJumpThirdApp(
        context: Context,
        bean: InputDataBean,
        thirdAppName: String?
    ) {
        val packageName = bean.packageName
        // Both checks run before any side effect. A hidden or missing app only gets a toast and a
        // warning log, and the clipboard stays untouched.
        val appHide = ThirdAppHelper.isAppHidden(packageName)
        val notInstall = !ThirdAppHelper.isAppInstalled(context, packageName)

        if (appHide || notInstall) {
            //如果app被隐藏或未安装，toast并且直接return
            context.getString(R.string.common_app_jump_toast_app_not_found).run {
                Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
            }
            AppLog.warn("OtherAppJumpper","processCopyAndJumpThirdApp App hide $appHide, not Install $notInstall, packageName $packageName")
            return
        }

        val fileName = bean.fileName
        //拷贝fileName到剪切板
        fileName?.let {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "label" is only the clip's description. The copied content is the file name.
            val clip = ClipData.newPlainText("label", it)
            clipboardManager.setPrimaryClip(clip)
        }

        // The jump is started before the toast, and the toast appears only when a non-null app
        // name can fill the format.
        jumpToThirdApp(context, bean.packageName, fileName ?: "")

        context.getString(R.string.common_app_jump_toast).let {
            if (null != thirdAppName) {
                Toast.makeText(context, String.format(it, thirdAppName), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun jumpToThirdApp(context: Context, packageName: String, fileName: String) {
        AppLog.info("OtherAppJumpper", "jumpToThirdAppAuto $packageName, fileName $fileName")
        // Builder chain that names the target package, asks it to search for the file name,
        // registers the Boolean detection callback and finally runs with the given context.
        SimulateClickManager
            .callOnApp(packageName)
            .openSearchFile(fileName)
            .onDetectedCallback {
                handleScriptDetected(context, packageName, it)
            }
            .execute(context)
    }

    /**
     * 根据脚本检测结果处理不同应用的跳转逻辑
     *
     * @param context 上下文
     * @param packageName 应用包名
     * @param detected 脚本是否检测到
     */
    private fun handleScriptDetected(context: Context, packageName: String, detected: Boolean) {
        AppLog.info("OtherAppJumpper", "jumpToThirdAppAuto: onScriptDetected=$detected")
        // Only a false result leads to a fallback. A true result, or a package not in the list,
        // does nothing here.
        if (!detected) {
            when (packageName) {
                "com.tencent.mm" -> {
                    // The explicit component together with MAIN and LAUNCHER opens the app's entry
                    // screen. NEW_TASK is needed because the context may not be an Activity.
                    val launchIntent = Intent(Intent.ACTION_MAIN)
                    val cn = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.component = cn
                    // Any failure, such as a missing component or a denied start, is only logged
                    // so the file manager does not crash.
                    try {
                        context.startActivity(launchIntent)
                    } catch (e: Throwable) {
                        AppLog.error("OtherAppJumpper", "jumpToWechat error", e)
                    }
                }

                "com.ss.android.lark" -> {
                    val launchIntent = Intent(Intent.ACTION_MAIN)
                    val cn = ComponentName("com.ss.android.lark", "com.ss.android.lark.main.app.MainActivity")
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.component = cn
                    try {
                        context.startActivity(launchIntent)
                    } catch (e: Throwable) {
                        AppLog.error("OtherAppJumpper", "jumpToFeishu error", e)
                    }
                }

                "com.tencent.wework" -> {
                    val launchIntent = Intent(Intent.ACTION_MAIN)
                    val cn = ComponentName("com.tencent.wework", "com.tencent.wework.launch.LaunchSplashActivity")
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.component = cn
                    try {
                        context.startActivity(launchIntent)
                    } catch (e: Throwable) {
                        AppLog.error("OtherAppJumpper", "jumpToWeWork error", e)
                    }
                }

                "com.alibaba.android.rimet" -> {
                    val launchIntent = Intent(Intent.ACTION_MAIN)
                    val cn = ComponentName("com.alibaba.android.rimet", "com.alibaba.android.rimet.biz.LaunchHomeActivity")
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.component = cn
                    try {
                        context.startActivity(launchIntent)
                    } catch (e: Throwable) {
                        AppLog.error("OtherAppJumpper", "jumpToDingTalk error", e)
                    }
                }

                "com.tencent.mobileqq" -> {
                    // This package is resolved through a custom action instead of an explicit
                    // component. If nothing matches, the start throws and the catch below logs it.
                    val launchIntent = Intent()
                    launchIntent.action = "com.tencent.mobileqq.action.MAINACTIVITY"
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(launchIntent)
                    } catch (e: Throwable) {
                        AppLog.error("OtherAppJumpper", "jumpToQQ error", e)
                    }
                }

                else -> {
                    // 不做处理
                }
            }
        }
    }

}
