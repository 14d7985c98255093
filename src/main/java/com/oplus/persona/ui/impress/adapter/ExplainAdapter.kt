/*
 * Shows one footer row, or none, holding an explanation text in which one phrase is set in bold.
 * Visibility switches the item count between zero and one. Every bind reuses the styled text that
 * the holder builds once.
 */
package com.oplus.persona.ui.impress.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.FooterImpressDetailBinding
import com.oplus.persona.brandconfig.BrandDetector

class ExplainAdapter : RecyclerView.Adapter<ExplainAdapter.ExplainViewHolder>() {
    class ExplainViewHolder(private val binding: FooterImpressDetailBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Built on first access and kept for the life of the holder, so the string lookup and span
         * work run once per holder rather than on every bind.
         */
        private val explainText by lazy {
            val context = binding.footerText.context
            // The cached brand check decides which of the two explanation strings is shown.
            val explainResId = if (BrandDetector.isRealmeCached()) {
                R.string.impression_explain_rm
            } else {
                R.string.impression_explain
            }
            val explain = context.getString(explainResId)
            val colorString = binding.footerText.context.getString(R.string.oppo_ai)
            // Only the first occurrence is found, so any later repeat of the phrase stays at
            // regular weight.
            val start = explain.indexOf(colorString)
            val spanText = SpannableString(explain)
            // When the phrase is not in the explanation, indexOf returns -1 and the text is shown
            // unstyled. For example, with the phrase at index 10 and 5 characters long, characters
            // 10 to 14 become bold.
            if (start > -1) {
                spanText.setSpan(
                    TypefaceSpan(Typeface.DEFAULT_BOLD),
                    start,
                    start + colorString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            spanText
        }

        fun bind() {
            binding.footerText.text = explainText
        }
    }

    private var visible = false

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: ExplainViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExplainViewHolder {
        val binding = FooterImpressDetailBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ExplainViewHolder(binding)
    }

    @Suppress("NotifyDataSetChanged")
    fun setVisible(visible: Boolean) {
        // Notifies only when visibility actually flips.
        if (this.visible != visible) {
            this.visible = visible
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return if (visible) 1 else 0
    }
}
