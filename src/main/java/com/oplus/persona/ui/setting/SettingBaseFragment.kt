/*
 * Base class for preference-based settings screens. Subclasses supply the preference XML through
 * getLayoutResId and may override initView, which runs after the superclass builds the view. The
 * list is a percent-width RecyclerView configured from the host activity saved in onAttach. The
 * toolbar's back arrow forwards to the activity's back handling.
 */
package com.oplus.persona.ui.setting

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView
import com.garberex.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.utils.LargeScreenUtils

/**
 * 所有设置页面的基础页面类，包含相同的内容
 */
abstract class SettingBaseFragment : COUIPreferenceWithAppbarFragment() {
    /**
     * Set in onAttach. Reading it before attach throws, and the cast in onAttach fails if the host
     * is not an AppCompatActivity.
     */
    private lateinit var activity: AppCompatActivity

    abstract fun getLayoutResId(): Int

    open fun initView(){

    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity as AppCompatActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getLayoutResId())
    }

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
        return (inflater.inflate(R.layout.setting_width_recyclerview, parent, false) as COUIPercentWidthRecyclerView).apply {
            setEnablePointerDownAction(false)
            // Relies on activity, which onAttach sets before any view is created.
            setIsParentChildHierarchy(LargeScreenUtils.isActivityEmbedded(activity))
            layoutManager = onCreateLayoutManager()
            // With no item animator, preference rows update without change animations.
            itemAnimator = null
            // Opts this list out of forced dark rendering.
            COUIDarkModeUtil.setForceDarkAllow(this, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)
        // initView runs after the superclass view exists but before onViewCreated wires the
        // toolbar.
        initView()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
    }
}
