/*
 * Hosts the impress detail screen. onCreate inflates the view binding, sets its root as the
 * content view, then places ImpressDetailFragment in the fragment container with the launching
 * intent's extras as its arguments.
 */
package com.oplus.persona.ui.impress

import android.os.Bundle
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ImpressActivityBinding
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.impress.fragment.ImpressDetailFragment

class ImpressActivity : BaseActivity() {

    lateinit var binding: ImpressActivityBinding
        private set

    private fun showDetailFragment(bundle: Bundle?) {
        // replace removes whatever fragment is already in the container, so this swaps the
        // fragment rather than stacking a new one; the tag lets it be looked up later.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ImpressDetailFragment::class.java, bundle, "impress_detail")
            .commit()
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ImpressActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        showDetailFragment(intent?.extras)
    }

    override fun onResume() {
        super.onResume()
    }
}
