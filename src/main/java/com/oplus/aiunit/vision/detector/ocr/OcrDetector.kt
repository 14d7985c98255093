/*
 * Configures an OCR detector that takes BaseAiUnit input and fills an OcrSlot. getExtras puts the
 * chosen ocrType into the extras bundle for the engine. Before the base pre-processing runs,
 * preProcess checks the first frame. An RGB frame on an AIUnit for which isRgbSupported returns
 * false marks the frame package with a version-not-supported error.
 */
package com.oplus.aiunit.vision.detector.ocr

import android.content.Context
import android.os.Bundle
import com.oplus.aiunit.core.AiUnitUtils
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.Detector
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.protocol.common.ImageFormat
import com.oplus.aiunit.core.utils.LogUtil
import com.oplus.aiunit.vision.slot.ocr.OcrSlot

class OcrDetector @JvmOverloads constructor(context: Context, name: String? = "ocr") :
    Detector<BaseAiUnit, OcrSlot>(context, name) {

    // OCR type
    var ocrType: Int = 0

    override fun getConfigMemoryPool(): IntArray {
        // The four pool sizes are 1024, 1024, 3072 and 3072 (512*2 and 512*2*3).
        return intArrayOf(512 * 2, 512 * 2, 512 * 2 * 3, 512 * 2 * 3)
    }

    override fun createOutputSlot(): OcrSlot {
        return OcrSlot(this)
    }

    override fun getExtras(): Bundle {
        // Starting from the base bundle keeps its entries and adds the OCR type on top.
        val bundle: Bundle = super.getExtras()
        bundle.putInt("ai::key::ocr::ocr_type", ocrType)
        return bundle
    }

    /**
     * Whether the current AIUnit supports RGB input for OCR.
     *
     * @return true if RGB input is supported
     */
    fun isRgbSupported(): Boolean {
        return AiUnitUtils.hasFeature(mContext, 400003)
    }

    override fun preProcess(iSlot: BaseAiUnit, oSlot: OutputSlot, framePackage: FramePackage) {
        // Only frame 0 is checked, and a null frame skips the check altogether.
        val unit = iSlot.getFrameUnit(0)
        // RGB input needs support from the installed AIUnit, so check it here
        if (unit != null && unit.getFormat() == ImageFormat.RGB.getValue() && !isRgbSupported()) {
            LogUtil.warn(TAG, "ocr for format rgb not support on current AIUnit!")
            // The error is only recorded here, and super.preProcess still runs afterwards.
            framePackage.setErrorCode(ErrorCode.kErrorAIUnitVersionNotSupported)
        }
        super.preProcess(iSlot, oSlot, framePackage)
    }

    companion object {
        private const val TAG: String = "OcrDetector"
    }
}
