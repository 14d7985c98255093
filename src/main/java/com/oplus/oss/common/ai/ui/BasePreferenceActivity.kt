package com.oplus.oss.common.ai.ui

import android.os.Bundle
import com.oplus.oss.common.ai.util.ToolbarHelper

/**
 * Base of the settings screens: the subclass sets activity_base (toolbar, appbar_layout and the
 * layout_base fragment container) in onCreate; the toolbar becomes the action bar afterwards and
 * takes the title of the fragment shown, which was created before it.
 */
open class BasePreferenceActivity : BaseActivity() {
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (supportActionBar == null) {
            ToolbarHelper.setupToolbarDefault(this, null)
            supportFragmentManager.fragments.filterIsInstance<BasePreferenceFragment>().forEach {
                supportActionBar?.title = it.getTitle()
            }
        }
    }
}
