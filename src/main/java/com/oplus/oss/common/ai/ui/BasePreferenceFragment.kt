package com.oplus.oss.common.ai.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Base of the settings fragments: shows [getTitle] in the host's action bar. Subclasses call
 * super.onCreatePreferences and then add their own preferences.
 */
open class BasePreferenceFragment : PreferenceFragmentCompat() {

    open fun getTitle(): String = ""

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = getTitle()
    }
}
