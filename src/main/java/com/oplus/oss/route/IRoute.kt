/*
 * Shared launch behaviour for the route objects; as a sealed interface it can only be implemented
 * in the same package and module. startChooser and routeInternal both check that some activity
 * resolves before starting it from the application context. showFallback reports failures with a
 * main-thread toast whose text comes from the overridable noAppMessage.
 */
package com.oplus.oss.route

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.oplus.oss.R
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog

sealed interface IRoute {

    companion object

    val detailsMessage get() = R.string.check_app_for_details

    val noAppMessage get() = R.string.no_app_use

    fun startChooser(intent: Intent, extras: Bundle) {
        // When nothing resolves, run is skipped and the call silently does nothing; no fallback
        // toast is shown here.
        intent.resolveActivity(ContextUtils.getContext().packageManager)?.run {
            try {
                Intent.createChooser(intent, "")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .also { ContextUtils.getContext().startActivity(it) }
            } catch (e: ActivityNotFoundException) {
                DmpLog.error("IRoute", "not find activity ${e.message}")
            }
        }
    }

    fun routeInternal(intent: Intent, extras: Bundle) {
            try {
                DmpLog.debug("IRoute", "internalRoute. intent: $intent")
                if (intent.resolveActivity(ContextUtils.getContext().packageManager) != null) {
                    // Each launch carries a custom slide animation through this options bundle.
                    val optionsBundle = ActivityOptions.makeCustomAnimation(
                        ContextUtils.getContext(),
                        R.anim.oplus_open_slide_enter,
                        R.anim.oplus_open_slide_exit
                    ).toBundle()
                    intent.putExtra("anim_need_roundcorner", true)
                    // When "windowing_mode" is true, the options bundle gets an extra
                    // windowing-mode key before the same startActivity call. A missing key reads
                    // as false.
                    if (extras.getBoolean("windowing_mode")) {
                        optionsBundle.putInt("android.activity.windowingMode", 100)
                        ContextUtils.getContext().startActivity(intent, optionsBundle)
                    } else {
                        ContextUtils.getContext().startActivity(intent, optionsBundle)
                    }
                } else {
                    showFallback()
                }
            } catch (e: android.content.ActivityNotFoundException) {
                // Each failure is logged and ends in the fallback toast, including exceptions
                // other than the two named ones.
                DmpLog.error("IRoute", "internalRoute activity not found error: ${e.message}")
                showFallback()
            } catch (e: SecurityException) {
                DmpLog.error("IRoute", "internalRoute security error: ${e.message}")
                showFallback()
            } catch (tr: Exception) {
                DmpLog.errorWithThrowable("IRoute", "internalRote error", tr)
                showFallback()
            }
    }

    fun showFallback() {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ContextUtils.getContext(), noAppMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
