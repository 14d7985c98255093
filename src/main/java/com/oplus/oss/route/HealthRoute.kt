/*
 * Opens the deep link from the "deeplink" extra in one fixed health app package, logging and
 * returning when the link is null or empty. Launch failures and an unresolvable intent fall back
 * to the shared toast in routeInternal.
 */
package com.oplus.oss.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.oplus.oss.common.utils.DmpLog

object HealthRoute : IRoute {

    override fun routeInternal(intent: Intent, extras: Bundle) = super.routeInternal(intent, extras)

    override fun showFallback() = super.showFallback()

    override val noAppMessage
        get() = super.noAppMessage

    fun routeDeeplink(extras: Bundle) {
        val deeplink = extras.getString("deeplink")
        if (deeplink.isNullOrEmpty()) {
            DmpLog.error("HealthRoute", "invalid deeplink for health")
            return
        }

        Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("com.heytap.health")
        }.let { routeInternal(it, extras) }
    }
}
