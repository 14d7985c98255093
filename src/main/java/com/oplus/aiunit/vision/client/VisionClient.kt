/*
 * Runs one bitmap through a detector. detect builds the detector's input slot and loads the bitmap
 * into it. Only when that load returns 0 does it create an output slot and run the detector on the
 * pair. All of this runs as an Action passed to runAction.
 */
package com.oplus.aiunit.vision.client

import android.content.Context
import android.graphics.Bitmap
import com.oplus.aiunit.core.AiClient
import com.oplus.aiunit.core.base.BitmapAiUnit
import com.oplus.aiunit.core.base.Detector
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.protocol.common.ErrorCode

open class VisionClient<I : BitmapAiUnit, O : OutputSlot>(
    context: Context, detector: Detector<I, O>, tag: String
) : AiClient<I, O>(context, detector, tag) {
    fun detect(bitmap: Bitmap, isOnline: Boolean): O? {
        return runAction(object : Action<O?> {
            override fun run(): O? {
                val unit = detector.createInputSlot()
                // A nonzero result from processBitmap skips detection entirely, and detect returns
                // null.
                val result = unit.processBitmap(bitmap, isOnline)
                if (result == 0) {
                    val output = detector.createOutputSlot()
                    detector.process(unit, output)
                    return output
                }
                return null
            }

            // Hands failures to the Action's own default handling and adds nothing.
            override fun failure(errorCode: ErrorCode, msg: String): O? {
                return super.failure(errorCode, msg)
            }
        })
    }
}
