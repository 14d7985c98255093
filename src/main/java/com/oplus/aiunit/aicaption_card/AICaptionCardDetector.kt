/*
 * Binds the base detector to the unit name ai_caption_card and supplies its configured memory pool
 * values.
 */
package com.oplus.aiunit.aicaption_card

import android.content.Context
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.BaseDetector
import com.oplus.aiunit.core.base.OutputSlot

/**
 * Aicaption detector
 */
class AICaptionCardDetector(context: Context) : BaseDetector<BaseAiUnit, OutputSlot>(
    context,
    "ai_caption_card"
) {
    /**
     * Returns a new array of six fixed values on each call.
     */
    public override fun getConfigMemoryPool(): IntArray {
        return intArrayOf(1024, 1024, 3072,3072,8192,8192)
    }
}
