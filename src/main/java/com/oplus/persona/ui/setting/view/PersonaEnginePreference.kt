/*
 * A switch preference whose layout adds a tips icon; tapping the icon shows a tooltip with the
 * personalized info message, anchored to the icon. One tooltip object is created with the
 * preference and reused. Each bind looks up the icon again and attaches a new click listener.
 */
package com.oplus.persona.ui.setting.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.PreferenceViewHolder
import com.garberex.appcompat.preference.COUISwitchPreference
import com.garberex.appcompat.tooltips.COUIToolTips
import com.oplus.persona.aiengine.R

class PersonaEnginePreference : COUISwitchPreference {
    private var tipsIcon: ImageView? = null

    /**
     * Built during property initialization, using the preference's context, and kept for the
     * preference's lifetime.
     */
    private val tipsPopup = COUIToolTips(context, 1)

    init {
        layoutResource = R.layout.preference_persona_engine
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

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        tipsIcon = holder.findViewById(R.id.iv_tips) as? ImageView

        // Touches outside the tooltip dismiss it.
        tipsPopup.setDismissOnTouchOutside(true)
        tipsIcon?.setOnClickListener {
            // While the tooltip is showing, taps on the icon do nothing, so it is never shown
            // twice.
            if (!tipsPopup.isShowing) {
                val message = context.getString(R.string.personalized_info_and_service_popup_message)
                tipsPopup.setContent(message)
                tipsPopup.showWithDirection(tipsIcon, 128)
            }
        }
    }
}
