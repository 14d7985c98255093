/*
 * A jump preference that shows up to three archive labels in a row. The label list and the enabled
 * flag are stored, and setting either one, or binding, calls refreshLabels, which writes into the
 * views cached at the last bind. The row shows only while the preference is enabled and has at
 * least two labels. The third label shows only when three or more are given, and any labels after
 * the third are ignored.
 */
package com.oplus.persona.ui.setting.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceViewHolder
import com.garberex.appcompat.preference.COUIJumpPreference
import com.oplus.persona.aiengine.R

class PersonalArchivesPreference : COUIJumpPreference {
    private var labels: List<String>? = null
    private var labelLayout: ViewGroup? = null
    private var label1: ArchiveLabelSettingView? = null
    private var label2: ArchiveLabelSettingView? = null
    private var label3: ArchiveLabelSettingView? = null
    /**
     * Null until setEnabled runs, and null counts as disabled, so the row stays hidden until
     * setEnabled(true).
     */
    private var enabled: Boolean? = null

    init {
        layoutResource = R.layout.preference_personal_archives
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

    private fun refreshLabels() {
        if (enabled == true) {
            labelLayout?.let {
                // If labels were never set, the row keeps whatever visibility it already had, even
                // while enabled.
                labels?.let { labels ->
                    if (labels.size < 2) {
                        it.visibility = View.GONE
                    } else {
                        it.visibility = View.VISIBLE
                        label1?.text = labels[0]
                        label2?.text = labels[1]
                        if (labels.size >= 3) {
                            label3?.visibility = View.VISIBLE
                            label3?.text = labels[2]
                        } else {
                            label3?.visibility = View.GONE
                        }
                    }
                }
            }
        } else {
            // When disabled, the whole row is hidden whatever the labels are.
            labelLayout?.visibility = View.GONE
        }
    }

    fun setLabels(value: List<String>) {
        labels = value
        refreshLabels()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Any view that is missing or of another type is cached as null, and refreshLabels then
        // skips it.
        labelLayout = holder.findViewById(R.id.layout_persona_label) as? ViewGroup
        label1 = holder.findViewById(R.id.archive_label_1) as? ArchiveLabelSettingView
        label2 = holder.findViewById(R.id.archive_label_2) as? ArchiveLabelSettingView
        label3 = holder.findViewById(R.id.archive_label_3) as? ArchiveLabelSettingView

        refreshLabels()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        this.enabled = enabled
        refreshLabels()
    }

    companion object
}
