/*
 * Customizes a COUI card input view into the impression input bar, using its own layout, a rounded
 * and shadowed container, and a multiline edit text. A text-change listener drives all dynamic
 * behaviour through updateCountDisplay. From 150 characters on, that function shows a length
 * counter, clamps text to the view's max count and switches to the multiline commit button. Below
 * 150 characters it hides the counter and places the single-line commit button according to the
 * current line count.
 */
package com.oplus.persona.ui.impress.widget.view

import android.content.Context
import android.graphics.Outline
import android.text.Editable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.garberex.appcompat.edittext.COUICardSingleInputView
import com.garberex.appcompat.edittext.COUIEditText
import com.garberex.appcompat.edittext.COUIInputView
import com.garberex.appcompat.tintimageview.COUITintImageView
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.ext.dpToPx
import com.oplus.persona.common.ext.getDimensionSafe
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.utils.ChatInputShadowUtils

class ImpressInputView(
    context: Context?, attrs: AttributeSet?,
) : COUICardSingleInputView(context, attrs) {

    private val styler: ChatInputShadowUtils = ChatInputShadowUtils()
    /**
     * These lookups run in property initializers, which execute after the superclass constructor.
     */
    var containerLayout: ConstraintLayout? = findViewById(R.id.cl_container)
    var inputLayout: RelativeLayout? = findViewById(R.id.rl_input)
    var singleLineCommitButton: COUITintImageView = findViewById(R.id.iv_commit_single_line)
    var multilineCommitButton: COUITintImageView = findViewById(R.id.iv_commit_multiline)

    private val editTextChangeListener = COUIInputView.OnEditTextChangeListener { s ->
        updateCountDisplay(this@ImpressInputView, context, s)
    }

    init {
        // The counter starts hidden and becomes visible only once the text reaches 150 characters.
        mCountTextView.visibility = GONE
        setOnEditTextChangeListener(editTextChangeListener)
    }

    /**
     * Falls back to 0 padding when the dimension cannot be resolved.
     */
    override fun getEdittextPaddingBottom() =
        context.getDimensionSafe(R.dimen.margin_16) ?: 0

    override fun getEdittextPaddingTop() =
        context.getDimensionSafe(R.dimen.margin_16) ?: 0

    override fun getLayoutResId() = R.layout.impress_input_view

    /**
     * The shadow and the 24dp rounded outline are reapplied on every size change. Because the
     * outline reads the view's current width and height, it follows the input as it grows.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        inputLayout?.let { styler.applyInputBarShadow(context, it) }
        containerLayout?.apply {
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val width = view.width
                    val height = view.height
                    val radius = this@ImpressInputView.context.dpToPx(24f)

                    outline.setRoundRect(0, 0, width, height, radius)
                }
            }
        }
    }

    /**
     * Uses the impressInputStyle attribute. The edit text wraps instead of scrolling sideways and
     * grows from one to five lines.
     */
    override fun instanceCOUIEditText(context: Context?, attrs: AttributeSet?): COUIEditText {
        val editText =
            COUIEditText(context, attrs, R.attr.impressInputStyle)
        // Moves the edit text up by half a dp; with a null context the shift is 0.
        val editMarginTop = if (context == null) 0f else context.dpToPx(1 / 2f)
        with(editText) {
            isHorizontallyScrolling = false
            minLines = 1
            maxLines = 5
            isFastDeletable = false
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            gravity = Gravity.START or Gravity.TOP
            translationY = -editMarginTop
        }
        return editText
    }

    companion object {
        /**
         * Worked case, assuming getMaxCount() returns 200. At 120 characters the counter is hidden
         * and the single-line button is shown. At 180 characters the counter reads "180/200" in
         * the neutral hint colour and the multiline button is shown. At 205 characters the text is
         * cut to 200, the counter shows "200/200" in the error colour, and a repeat call then
         * finds length == maxCount, so no further truncation happens.
         */
        private fun updateCountDisplay(
            inputView: ImpressInputView,
            context: Context?,
            s: Editable?,
        ) {
            val length = s?.length ?: 0
            val maxCount = inputView.getMaxCount()
            if (length >= 150) {
                inputView.countTextView?.visibility = View.VISIBLE
                if (length < maxCount) {
                    inputView.countTextView?.text = "$length/${maxCount}"
                    inputView.countTextView?.setTextColor(
                        COUIContextUtil.getAttrColor(
                            context,
                            com.support.appcompat.R.attr.couiColorHintNeutral
                        )
                    )
                } else {
                    inputView.countTextView?.text = "${maxCount}/${maxCount}"
                    inputView.countTextView?.setTextColor(
                        COUIContextUtil.getAttrColor(
                            context,
                            com.support.appcompat.R.attr.couiColorError
                        )
                    )
                    if (length > maxCount) {
                        // The cursor is captured before setText, because replacing the text moves
                        // the selection. It is then clamped, since the old end can lie past the
                        // cut, for example 205 clamped to 200.
                        val cursor = inputView.editText?.selectionEnd ?: maxCount
                        inputView.editText?.setText(s?.subSequence(0, maxCount))
                        inputView.editText?.setSelection(cursor.coerceIn(0, maxCount))
                    }
                }
                inputView.singleLineCommitButton.visibility = View.INVISIBLE
                inputView.multilineCommitButton.visibility = View.VISIBLE
            } else {
                inputView.countTextView?.visibility = View.GONE
                inputView.singleLineCommitButton.visibility = View.VISIBLE
                inputView.multilineCommitButton.visibility = View.GONE
                // The line count is read now, but the layout params are applied in a posted
                // runnable. One line centres the button vertically with no margin; more lines pin
                // it to the bottom with a 12dp margin.
                val lineCount = inputView.editText.lineCount
                val layoutParam = inputView.singleLineCommitButton.layoutParams
                        as? LinearLayout.LayoutParams
                inputView.editText?.post {
                    if (layoutParam != null) {
                        if (lineCount == 1) {
                            layoutParam.gravity = Gravity.CENTER_VERTICAL
                            layoutParam.bottomMargin = 0
                        } else {
                            layoutParam.gravity = Gravity.BOTTOM
                            layoutParam.bottomMargin = if (context == null) 0
                            else context.getDimensionSafe(R.dimen.margin_12) ?: 0
                        }
                        inputView.singleLineCommitButton.layoutParams = layoutParam
                    } else {
                        PsnLog.d("ImpressInputView", "layoutParam == null")
                    }
                } ?: PsnLog.d("ImpressInputView", "editText == null")
            }
        }
    }
}
