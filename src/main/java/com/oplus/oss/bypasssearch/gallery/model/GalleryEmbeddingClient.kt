package com.oplus.oss.bypasssearch.gallery.model

import android.content.Context
import com.oplus.aiunit.core.base.p
import com.oplus.aiunit.core.base.q
import com.oplus.aiunit.core.c
import com.oplus.aiunit.toolkits.a

/**
 * Built the same way as GalleryClipClient; only the detector, its DETECT_NAME and the log tag
 * differ, so keep the two in step.
 */
class GalleryEmbeddingClient(context: Context) : c<p, q>(context, GalleryEmbeddingDetector(context), TAG) {
    companion object {
        private const val TAG = "GalleryEmbeddingClient"

        @JvmStatic
        fun isDetectAvailable(context: Context): Boolean {
            return a.m(context, GalleryEmbeddingDetector.DETECT_NAME)
        }
        @JvmStatic
        fun isDetectSupported(context: Context): Boolean {
            return a.o(context, GalleryEmbeddingDetector.DETECT_NAME)
        }
    }
}
