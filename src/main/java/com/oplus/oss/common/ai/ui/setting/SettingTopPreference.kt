/*
 * Shows one guide picture at the top of a settings screen and picks its drawable and size each
 * time the row is bound. The choice runs in a fixed order: a device with the tablet feature gets
 * the pad image and size; otherwise the current screen width in dp picks the small or the large
 * set.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.internal.telephony.OplusFeatureHelper
import com.garberex.appcompat.preference.COUIPreference
import com.oplus.oss.R
import androidx.preference.PreferenceViewHolder

class SettingTopPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : COUIPreference(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        /**
         * Compared with screenWidthDp, a width in dp: 599 picks the small image, while 600 and
         * above pick the large one.
         */
        const val LARGE_SCREEN_WIDTH = 600
        const val TABLET_FEATURE_KEY = "oplus.hardware.type.tablet"
        /**
         * Queried on every call rather than stored, and also used by SettingTopPreferenceOS16's
         * adapter, so both rows pick pad art by the same test.
         */
        fun isTablet(): Boolean {
            return OplusFeatureHelper.getInstance().hasFeature(TABLET_FEATURE_KEY)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val configuration: Configuration = context.resources.configuration
        val screenWidthDp = configuration.screenWidthDp
        // The safe cast gives null when the bound layout has no ImageView with this id, and then
        // none of the sizing below runs.
        val iconView: ImageView? = holder.findViewById(R.id.icon) as? ImageView
        iconView?.run {
            // Unchecked cast: the icon's parent must be a LinearLayout or binding throws; the
            // width and height below are written into this params object in place.
            val layoutParams = iconView.layoutParams as LinearLayout.LayoutParams
            // The tablet check comes before the width test, so a tablet with a narrow window still
            // gets the pad image.
            if (isTablet()) {
                setImageResource(R.drawable.ask_guide_pad)
                layoutParams.width =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_pad)
                layoutParams.height =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_pad)
            } else if (screenWidthDp < LARGE_SCREEN_WIDTH) {
                setImageResource(R.drawable.ask_guide_small)
                layoutParams.width =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_small)
                layoutParams.height =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_small)
            } else {
                setImageResource(R.drawable.ask_guide_large)
                layoutParams.width =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_large)
                layoutParams.height =
                    iconView.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_large)
            }
        }
    }
}
