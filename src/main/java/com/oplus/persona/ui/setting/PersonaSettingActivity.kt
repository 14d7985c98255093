/*
 * Hosts a single PersonaSettingFragment in R.id.fragment_container. It adds the fragment only when
 * none with its simple-name tag exists, so a recreated activity keeps the restored fragment
 * instead of adding a duplicate.
 */
package com.oplus.persona.ui.setting

import android.os.Bundle
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ActivityPersonaSettingBinding
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.common.BaseActivity

/**
 * Persona配置
 */
class PersonaSettingActivity : BaseActivity() {
    companion object {}

    @Volatile
    private var contentInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPersonaSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val tag = PersonaSettingFragment::class.java.simpleName
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val fmName = PersonaSettingFragment::class.java.name
            val fm = createFragment(fmName, savedInstanceState)
            // contentInitialized is still false at this point, because each instance runs onCreate
            // once and the flag is set only afterwards.
            UIUtil.addFragment(this, fm, PersonaSettingFragment::class.java.simpleName, R.id.fragment_container,contentInitialized)
        }

        contentInitialized = true
    }

}
