/*
 * Wraps a target Intent taken from the extras into a fixed Settings search-result intent. Its
 * non-blank action, package and component names, plus its extras, are copied field by field into a
 * nested Bundle under "intent_data". That Settings intent is then handed with the original extras
 * to routeInternal.
 */
package com.oplus.oss.route

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf

internal object SettingsSearchRoute : IRoute {

    fun route(extras: Bundle) {
        // The typed getParcelable overload is used; a missing or wrong-typed entry yields null,
        // and then the nested Bundle stays empty.
        val intent: Intent? = extras.getParcelable("intent", Intent::class.java)

        val mIntent = Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            action = "com.android.settings.SEARCH_RESULT_ACCESS_BOARD"
            setPackage("com.android.settings")
            val data = bundleOf()
            // Blank or null fields are skipped rather than stored as empty strings, so the
            // receiver can treat an absent key as "not set".
            intent?.action
                ?.takeIf { it.isNotBlank() }
                ?.let { data.putString("intent_act", intent.action) }

            intent?.`package`
                ?.takeIf { it.isNotBlank() }
                ?.let { data.putString("intent_pkg", intent.`package`) }

            intent?.component?.packageName
                ?.takeIf { it.isNotBlank() }
                ?.let { data.putString("intent_cmp_pkg", intent.component?.packageName) }

            intent?.component?.className
                ?.takeIf { it.isNotBlank() }
                ?.let { data.putString("intent_cmp_class", intent.component?.className) }

            // The whole extras Bundle is nested as is, not merged into the top-level extras of the
            // new intent.
            intent?.extras?.let {
                data.putBundle("intent_extras", it)
            }
            putExtra("intent_data", data)
        }
        routeInternal(mIntent, extras)
    }

    /**
     * Only the first intent is used; an empty list puts a null "intent" into the Bundle, which
     * leads to an empty "intent_data".
     */
    fun routeFromIntents(intentList: ArrayList<Intent>, windowingMode: Boolean) {
        route(
            bundleOf(
                "intent" to intentList.firstOrNull(),
                "windowing_mode" to windowingMode
            )
        )
    }
}
