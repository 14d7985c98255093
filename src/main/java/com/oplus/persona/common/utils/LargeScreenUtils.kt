package com.oplus.persona.common.utils

import android.app.Activity
import androidx.window.embedding.SplitController
import com.oplus.persona.common.log.PsnLog

object LargeScreenUtils {

    private const val TAG = "LargeScreenUtils"

    @JvmStatic
    fun isActivityEmbedded(activity: Activity): Boolean {
        // Any Throwable from SplitController, including a missing class, is reported as not
        // embedded.
        return try {
            val isActivityEmbedded =
                SplitController.getInstance().isActivityEmbedded(activity)
            PsnLog.debug(TAG, "isActivityEmbedded,isActivityEmbedded = $isActivityEmbedded")
            isActivityEmbedded
        } catch (e: Throwable) {
            PsnLog.error(TAG, "isActivityEmbedded is failed : $e")
            false
        }
    }
}

/**
 * Whether the activity is shown in a split: read from the split list the library reports to a
 * listener right on registration (window 1.0 has no direct query).
 */
private fun SplitController.isActivityEmbedded(activity: Activity): Boolean {
    var embedded = false
    val consumer = androidx.core.util.Consumer<List<androidx.window.embedding.SplitInfo>> { infos ->
        embedded = infos.any { it.contains(activity) }
    }
    addSplitListener(activity, Runnable::run, consumer)
    removeSplitListener(consumer)
    return embedded
}
