/*
 * Image-labelling detector registered as image_label. It pairs a BitmapAiUnit input with a
 * PictureSlot output and uses two memory pools of 512 each.
 */
package com.oplus.aiunit.vision.detector.picture

import android.content.Context
import com.oplus.aiunit.core.base.BitmapAiUnit
import com.oplus.aiunit.core.base.Detector
import com.oplus.aiunit.vision.slot.picture.PictureSlot

class PictureDetector(context: Context) :
    Detector<BitmapAiUnit, PictureSlot>(context, "image_label") {

    /**
     * Exposed as a plain Java field that holds the constructor's context.
     */
    @JvmField
    val appContext: Context = context

    override fun getConfigMemoryPool(): IntArray {
        return intArrayOf(512, 512)
    }

    override fun createInputSlot(): BitmapAiUnit {
        return BitmapAiUnit(this)
    }

    override fun createOutputSlot(): PictureSlot {
        return PictureSlot(this)
    }
}
