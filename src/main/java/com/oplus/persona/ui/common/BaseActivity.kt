/*
 * Base activity for the app's screens. It sets the screen orientation and an untitled action bar
 * with an Up arrow, makes the status bar transparent, and refreshes the tracking session language
 * on creation and on every configuration change. Snackbars go through two steps: showSnackBar
 * dismisses the current one and posts a delayed call to showSnackBarNow. showSnackBarNow checks
 * that the activity and view are still usable, builds the new bar and stores it in snackBar, so
 * the next showSnackBar or dismissSnackBar call can close it.
 */
package com.oplus.persona.ui.common

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.garberex.appcompat.baseview.base.COUIBaseActivity
import com.garberex.appcompat.baseview.util.SystemBarUtil
import com.garberex.appcompat.snackbar.COUISnackBar
import com.garberex.appcompat.utils.COUIDisplayUtil
import com.oplus.persona.ability.dataadapt.trace.TrackingSessionManager
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.DeviceInfoUtils
import com.oplus.persona.ui.setting.trace.SettingDataTracker

abstract class BaseActivity : COUIBaseActivity() {

    companion object {
        @JvmStatic
        fun createFragment(className: String, bundle: Bundle?): Fragment {
            val fragment = Class.forName(className).asSubclass(Fragment::class.java).newInstance()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The most recently shown bar, kept so it can be dismissed later; it is never reset to null
     * after dismissal.
     */
    private var snackBar: COUISnackBar? = null

    /**
     * -1 selects the four-argument make call; any other value a subclass supplies is passed to
     * make as an extra argument.
     */
    open val snackBarDuration: Int = -1

    /**
     * iconResId -1 means no icon and an empty actionText means no action button, so the default
     * action is never wired up.
     */
    fun showSnackBar(
        view: View,
        msg: String,
        iconResId: Int = -1,
        actionText: String = "",
        action: (View) -> Unit = { noOpAction(it) },
        duration: Int = 4000
    ) {
        // Dismisses the previous bar first so that two bars never overlap.
        snackBar?.dismiss(true)

        // 延迟显示，等待上一个SnackBar消失
        view.postDelayed({
            // Runs 200 ms later on the view's message queue, when the activity may already be
            // finishing, which is why showSnackBarNow checks its state again.
            showSnackBarNow(
                this,
                view,
                msg,
                duration,
                actionText,
                iconResId,
                action,
            )
        }, 200L)
    }

    fun dismissSnackBar() {
        snackBar?.dismiss(true)
    }

    private fun noOpAction(view: View) {

    }

    /**
     * Only foldStatus 1 consults the window type. With status 1 and window type 2 or more the user
     * may rotate; with status 1 and type 1, or any other status including 0, the screen stays
     * portrait.
     */
    override fun getOrientation(foldStatus: Int): Int {
        // foldStatus 为 0 或 1 时按窗口类型判断，其他情况固定竖屏
        return when (foldStatus) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> {
                if (COUIDisplayUtil.getWindowType(this) >= 2) {
                    ActivityInfo.SCREEN_ORIENTATION_USER
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }

            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        TrackingSessionManager.refreshLanguage()
    }

    /**
     * The orientation is requested before super.onCreate. Tablets follow the user's rotation and
     * all other devices are locked to portrait.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (DeviceInfoUtils.isTabletDevice())
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        else
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        PsnLog.debug("BaseActivity", "onCreate -> screenWidthDp = ${resources.configuration.screenWidthDp}, screenHeightDp = ${resources.configuration.screenHeightDp}")
        super.onCreate(savedInstanceState)
        // The ?. calls do nothing when the theme provides no action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.show()
        supportActionBar?.setTitle(null as CharSequence?)
        SystemBarUtil.setStatusBarTransparentAndBlackFont(this)
        TrackingSessionManager.refreshLanguage()
        SettingDataTracker.getInstance().traceAppConfigsInfo(applicationContext, null, null, null, true)
    }

    /**
     * Up navigation goes through the back dispatcher, so any registered back callbacks run.
     * Returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun showSnackBarNow(
        activity: BaseActivity,
        view: View,
        msg: String,
        duration: Int,
        actionText: String,
        iconResId: Int,
        action: (View) -> Unit
    ) {
        // Guards the delayed callback so no bar is attached to a dead window.
        if (activity.isFinishing || activity.isDestroyed || !view.isAttachedToWindow) {
            PsnLog.warn("BaseActivity", "showSnackBar: Activity or View is no longer valid")
            return
        }

        snackBar = if (snackBarDuration == -1) {
            COUISnackBar.make(view.context, view, msg, duration)
        } else {
            COUISnackBar.make(view.context, view, msg, duration, snackBarDuration)
        }
        snackBar?.let {
            if (actionText.isNotEmpty()) {
                it.setOnAction(actionText) { view ->
                    action(view)
                }
            }

            if (iconResId != -1) {
                // This will load a drawable resource with specific IDs
                it.setIconDrawable(iconResId)
            }
            it.show()
        }
    }
}
