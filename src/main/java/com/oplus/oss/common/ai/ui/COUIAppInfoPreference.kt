/*
 * Preference row for the about screen that fills in the app name and the installed version when it
 * is bound. The constructors default to the standard preference style, so the class can be
 * inflated from XML or built in code.
 */
package com.oplus.oss.common.ai.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.garberex.appcompat.preference.COUIPreference
import com.oplus.oss.R

class COUIAppInfoPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.preferenceStyle,
    defStyleRes: Int = 0,
) : COUIPreference(context, attrs, defStyleAttr, defStyleRes) {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        var appNameTextView: TextView?
        super.onBindViewHolder(holder)
        val context: Context = getContext()
        // Safe casts skip a view that is missing from the row layout instead of crashing.
        appNameTextView = holder.findViewById(R.id.about_app_name) as? TextView
        if (appNameTextView != null) {
            appNameTextView.setText(context.getString(R.string.ai_search))
        }
        val versionTextView =
            holder.findViewById(R.id.about_app_version) as? TextView
        if (versionTextView != null) {
            // Shows the version label, a colon and this app's own versionName, read from the
            // package manager on each bind.
            versionTextView.text = context.getString(
                R.string.version_code
            ) + ":" + versionTextView.context.getPackageManager()
                .getPackageInfo(versionTextView.context.getPackageName(), 0).versionName
        }
    }
}
