/*
 * A jump-style preference row with an extra text line that shows only while the row is enabled and
 * has non-empty info. The info text, the enabled flag and the bound view are cached. setInfo,
 * setEnabled and binding each call refreshInfo, so the visibility is recomputed whichever of them
 * comes last. Changes made before the view is bound are stored and applied on the next bind.
 */
package com.oplus.persona.ui.setting.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.garberex.appcompat.preference.COUIJumpPreference
import com.oplus.persona.aiengine.R

class CommonInfoPreference : COUIJumpPreference {
    private var info: String? = null
    private var infoView: TextView? = null
    /**
     * Null until setEnabled runs, and null counts as disabled, so the info stays hidden until
     * setEnabled(true) is called.
     */
    private var enabledState: Boolean? = null

    init {
        layoutResource = R.layout.preference_common_info
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    fun setInfo(value: String) {
        info = value
        refreshInfo()
    }

    private fun refreshInfo() {
        if (enabledState == true) {
            if (info.isNullOrEmpty()) {
                infoView?.visibility = View.GONE
            } else {
                infoView?.visibility = View.VISIBLE
                infoView?.text = info
            }
        } else {
            infoView?.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // If the view is missing or is not a TextView this is null, and refreshInfo then changes
        // nothing.
        infoView = holder.findViewById(R.id.assignment) as? TextView

        refreshInfo()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        enabledState = enabled
        refreshInfo()
    }

}
