package com.oplus.aiunit.core.base

import android.graphics.Bitmap
import com.oplus.aiunit.core.FrameUnit

open class BitmapAiUnit(aiContext: AiContext) : BaseAiUnit(aiContext) {

    companion object {
        private const val NO_SHARE_BITMAP = false
    }

    /**
     * 处理Bitmap
     *
     * @param bitmap   输入bitmap
     * @param useShMem 是否通过共享内存传输
     * @return 处理结果码
     */
    fun processBitmap(bitmap: Bitmap, useShMem: Boolean): Int =
        processBitmapShared(bitmap, useShMem, NO_SHARE_BITMAP)

    /**
     * 处理Bitmap
     *
     * @param bitmap      输入bitmap
     * @param useShMem    是否通过共享内存传输
     * @param shareBitmap 是否共享bitmap
     * @return 处理结果码
     */
    fun processBitmapShared(bitmap: Bitmap, useShMem: Boolean, shareBitmap: Boolean): Int {
        // Inputs left from an earlier call are cleared first, so each call sends exactly this one
        // bitmap.
        clearInput()
        if (useShMem) {
            addSharedBitmap(bitmap, shareBitmap)
        } else {
            // Without shared memory the bitmap is passed as a frame named "input_0".
            addFrameUnit(FrameUnit(bitmap, "input_0"))
        }
        return process().errorCode();
    }

}
