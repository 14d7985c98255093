/*
 * Wraps a GalleryClipDetector in a BaseClient and offers static checks, keyed by that detector's
 * DETECT_NAME, for whether its detection is available or supported on the device.
 */
package com.oplus.oss.bypasssearch.gallery.model

import android.content.Context
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.BaseClient
import com.oplus.aiunit.toolkits.AiToolkit

class GalleryClipClient(context: Context) : BaseClient<BaseAiUnit, OutputSlot>(context, GalleryClipDetector(context), TAG) {
    companion object {
        private const val TAG = "ClipClient"

        @JvmStatic
        fun isDetectAvailable(context: Context): Boolean {
            return AiToolkit.isDetectAvailable(context, GalleryClipDetector.DETECT_NAME)
        }
        @JvmStatic
        fun isDetectSupported(context: Context): Boolean {
            return AiToolkit.isDetectSupported(context, GalleryClipDetector.DETECT_NAME)
        }
    }
}
