/*
 * Shows the impression update screen. It reads memory ids from the launching intent and hands them
 * to a result fragment placed in the container, below a toolbar with the update title. The
 * toolbar's navigation icon and the back gesture both finish the activity.
 */
package com.oplus.persona.ui.impress

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ActivityUpdateImpressBinding
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.impress.fragment.ImpressResultFragment

class UpdateImpressActivity : BaseActivity() {
    private lateinit var binding: ActivityUpdateImpressBinding
    /**
     * Stays empty when the intent carries no ids.
     */
    private var memoryIds: LongArray = emptyList<Long>().toLongArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateImpressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before initView, because showResultFragment reads memoryIds when it builds the
        // fragment.
        readMemoryIds()
        initView()
    }

    private fun initView() {
        setupToolbar()
        showResultFragment()
        registerBackCallback()
    }

    private fun setupToolbar() {
        binding.layoutAppbar.toolbar.setTitle(R.string.impression_update_impress)
        binding.layoutAppbar.toolbar.setNavigationOnClickListener {
            finishActivity()
        }
    }

    fun finishActivity() {
        finish()
    }

    private fun showResultFragment() {
        val fragment = ImpressResultFragment.createWithMemoryIds(memoryIds)
        supportFragmentManager.beginTransaction().apply {
            // replace swaps out whatever the container holds, and the tag lets the fragment be
            // found again under KEY_FRAGMENT.
            replace(R.id.fragment_container, fragment, KEY_FRAGMENT)
            commit()
        }
    }

    private fun registerBackCallback() {
        // The callback is tied to this activity's lifecycle and created enabled, so back goes
        // through finishActivity instead of the default handling.
        onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finishActivity()
                }
            }
        )
    }

    private fun readMemoryIds() {
        memoryIds = intent?.getLongArrayExtra(EXTRA_MEMORY_IDS) ?: longArrayOf()
    }

    companion object {
        private const val EXTRA_MEMORY_IDS = "memory_ids"
        private const val KEY_FRAGMENT = "updateImpressFragment"
    }
}
