package com.oplus.oss.route

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.PackageUtils

object NotesTodoRoute : IRoute {

    fun route(extras: Bundle) {
        val intent = Intent(
            "com.oplus.notes.action.edit_todo"
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("local_id", extras.getString("local_id"))
            // Checks the packages in a fixed order, so the first one wins when both are enabled;
            // when neither is enabled the package is null and the intent stays implicit.
            `package` = when {
                PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.oneplus.note") -> "com.oneplus.note"
                PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.coloros.note") -> "com.coloros.note"
                else -> null
            }
        }
        routeInternal(intent, extras)
    }

    /**
     * The windowing flag only travels inside the Bundle; route itself never reads it and passes
     * the whole Bundle on.
     */
    fun routeFromMap(result: Map<String, Any?>, windowingMode: Boolean) {
        route(
            bundleOf(
                "local_id" to result["local_id"].toString(),
                "windowing_mode" to windowingMode
            )
        )
    }
}
