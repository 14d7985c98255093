/*
 * Checks that the extras name a target package and a file name, then starts
 * ThirdAppFileRouteActivity in a new task with all the extras copied over. Missing values are
 * reported through DmpLog and nothing is launched. routeFromMap renames the map keys "package" and
 * "name" into the Bundle keys that route expects.
 */
package com.oplus.oss.route

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.route.thirdapp.ThirdAppFileRouteActivity

internal object ThirdAppFileRoute : IRoute {

    fun route(extras: Bundle) {
        try {
            // If no context is available the whole route silently does nothing.
            ContextUtils.getContext()?.let { context ->
                val pkg = extras.getString("pkg")
                if (pkg.isNullOrBlank()) {
                    DmpLog.report(
                        "IRoute.ThirdAppFileRoute", "route. pkg is null."
                    )
                    // This is a non-local return from route out of the let lambda, so the activity
                    // is not started.
                    return
                }
                val fileName = extras.getString("file_name")
                if (fileName.isNullOrBlank()) {
                    DmpLog.report(
                        "IRoute.ThirdAppFileRoute", "route. fileName is null."
                    )
                    return
                }

                val jumpIntent = Intent(context, ThirdAppFileRouteActivity::class.java).apply {
                    putExtras(extras)
                    // NEW_TASK is needed because the context from ContextUtils may not be an
                    // Activity, and startActivity from a non-Activity context needs it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                context.startActivity(jumpIntent)
            }
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(
                "IRoute.ThirdAppFileRoute",
                "route, simulate click failure.",
                e
            )
        }
    }

    /**
     * A missing key becomes null via the safe call, so route rejects it instead of receiving the
     * string "null".
     */
    fun routeFromMap(result: Map<String, Any?>, windowingMode: Boolean) {
        route(
            bundleOf(
                "pkg" to result["package"]?.toString(),
                "file_name" to result["name"]?.toString(),
                "windowing_mode" to windowingMode
            )
        )
    }
}
