/*
 * Draws a chip that can overlay a looping Lottie loading animation, clipped to its pill shape.
 * While loading, the label is replaced by blank text of roughly equal width, full-width spaces for
 * CJK characters and half-width spaces otherwise, so the chip keeps its size. The real label, kept
 * in displayText, is restored when loading stops. The animator's update callback invalidates the
 * chip on each frame while animating, and onDraw paints the current frame over the chip.
 * setDisplayText must be used to set the label, or the blank text and the restore have nothing to
 * work from.
 */
package com.oplus.persona.ui.impress.widget.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieCompositionFactory
import com.garberex.appcompat.chip.COUIChip
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.PsnLog

class MemoryTagChip(context: Context, attrs: AttributeSet?) : COUIChip(context, attrs) {

    private val chipContext: Context = context

    /**
     * The composition is loaded synchronously during construction and repeats indefinitely.
     * Setting the chip as callback lets the drawable request redraws on it.
     */
    private val loadingDrawable = LottieDrawable().apply {
        callback = this@MemoryTagChip
        composition = LottieCompositionFactory.fromRawResSync(
            context,
            R.raw.memory_tag_loading
        ).value
        repeatCount = LottieDrawable.INFINITE
        addAnimatorListener(LoadingAnimatorListener())
        addAnimatorUpdateListener { onLoadingAnimationUpdate(this@MemoryTagChip, it) }
    }

    private val clipPath = Path()

    private var roundRect = RectF()

    private var animating = false

    private val fullWidthSpace = "　"

    private val halfWidthSpace = " "

    private var displayText: CharSequence = ""

    /**
     * Returns true when the char code falls in any of the listed code-point ranges.
     */
    fun isCjkChar(c: Char): Boolean {
        return (c.code in 0x4e00..0x9fff) ||
                (c.code in 0x3400..0x4dbf) ||
                (c.code in 0x20000..0x2a6df) ||
                (c.code in 0x2a700..0x2b73f) ||
                (c.code in 0x2b740..0x2b81f) ||
                (c.code in 0x2b820..0x2ceaf) ||
                (c.code in 0xf900..0xfaff) ||
                (c.code in 0x2f800..0x2fa1f)
    }

    // Blank placeholder of the same width: full-width space for CJK chars, half-width otherwise
    fun toSpacedText(sequence: CharSequence?): String {
        // Null or empty input gives an empty string. For example, "ab中" becomes two half-width
        // spaces followed by one full-width space.
        if (sequence.isNullOrEmpty()) return ""
        val sb = StringBuilder()
        sequence.forEach {
            if (isCjkChar(it)) sb.append(fullWidthSpace)
            else sb.append(halfWidthSpace)
        }
        return sb.toString()
    }

    /**
     * Stores the real label so setAnimatorStatus(false) can restore it after the blank
     * placeholder.
     */
    fun setDisplayText(showText: CharSequence) {
        this.displayText = showText
        setText(showText)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (animating) {
            clipPath.reset()
            val radius = height / 2f
            roundRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            clipPath.addRoundRect(
                roundRect, floatArrayOf(
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius
                ), Path.Direction.CW
            )

            val saveCount = canvas.save()
            canvas.clipPath(clipPath)
            loadingDrawable.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Only logs animation lifecycle events; it does not affect drawing.
     */
    private class LoadingAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            PsnLog.d("LabelGroupsMLScreenHolder", "onAnimationStart")
        }

        override fun onAnimationEnd(animation: Animator) {
            PsnLog.d("LabelGroupsMLScreenHolder", "onAnimationEnd")
        }

        override fun onAnimationCancel(animation: Animator) {
            PsnLog.d("LabelGroupsMLScreenHolder", "onAnimationCancel")
        }

        override fun onAnimationRepeat(animation: Animator) {
            PsnLog.d("LabelGroupsMLScreenHolder", "onAnimationRepeat")
        }

    }

    /**
     * The flag is set before starting or stopping, so update callbacks and onDraw see the new
     * state at once. On stop, the drawable is stopped only if it is running, and then the stored
     * label returns.
     */
    fun setAnimatorStatus(isStart: Boolean) {
        PsnLog.d("MemoryTagChip", "setAnimatorStatus isStart:$isStart")
        this.animating = isStart
        if (isStart) {
            setText(toSpacedText(displayText))
            loadingDrawable.start()
        } else {
            if (loadingDrawable.isRunning) loadingDrawable.stop()
            setText(displayText)
        }
    }

    companion object {
        /**
         * Invalidates on each animation frame only while loading, so onDraw repaints the current
         * Lottie frame; after stop, updates cause no redraw.
         */
        private fun onLoadingAnimationUpdate(chip: MemoryTagChip, it: ValueAnimator) {
            if (chip.animating) {
                chip.invalidate()
            }
        }
    }
}
