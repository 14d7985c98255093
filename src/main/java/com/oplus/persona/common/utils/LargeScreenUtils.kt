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
