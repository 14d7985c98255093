/*
 * Hosts an about screen made of preferences. On first creation the activity adds one nested
 * fragment to R.id.layout_base. The fragment loads its entries from XML, uses the search_about
 * string as its title, and makes the open source license entry open the "openLicense" statement
 * page.
 */
package com.oplus.oss.common.ai.ui.setting

import android.os.Bundle

import com.garberex.appcompat.preference.COUIJumpPreference
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BasePreferenceActivity
import com.oplus.oss.common.ai.ui.BasePreferenceFragment

class AiAskAboutActivity : BasePreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the earlier one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            val askAboutFragment = AISearchAboutFragment()
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.layout_base,
                    askAboutFragment
                ).commit()
        }
        // The up arrow is hidden on this screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }


    class AISearchAboutFragment : BasePreferenceFragment() {

        override fun getTitle(): String = getString(R.string.search_about)

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            super.onCreatePreferences(savedInstanceState, rootKey)
            addPreferencesFromResource(R.xml.fragment_ask_about)
            initView()
        }

        private fun initView() {
            // If the XML holds no preference with this key, findPreference returns null and no
            // listener is attached.
            val licensePref = findPreference<COUIJumpPreference>(KEY_OPEN_SOURCE_LICENSE)
            licensePref?.setOnPreferenceClickListener {
                val context = requireContext()
                AiAskStatementManager.startStatementActivity(
                    context,
                    "openLicense"
                )
                // Returning true marks the click as handled.
                true
            }
        }

        companion object {
            const val KEY_OPEN_SOURCE_LICENSE = "open_source_license"
        }
    }
}
