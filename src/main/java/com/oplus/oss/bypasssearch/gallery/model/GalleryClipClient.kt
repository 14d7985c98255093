package com.oplus.oss.bypasssearch.gallery.model

import android.content.Context
import com.oplus.aiunit.core.base.p
import com.oplus.aiunit.core.base.q
import com.oplus.aiunit.core.c
import com.oplus.aiunit.toolkits.a

/**
 * The client and both static checks use GalleryClipDetector.DETECT_NAME, so changing that constant
 * changes what each of them refers to.
 */
class GalleryClipClient(context: Context) : c<p, q>(context, GalleryClipDetector(context), TAG) {
    companion object {
        private const val TAG = "ClipClient"

        @JvmStatic
        fun isDetectAvailable(context: Context): Boolean {
            return a.m(context, GalleryClipDetector.DETECT_NAME)
        }
        @JvmStatic
        fun isDetectSupported(context: Context): Boolean {
            return a.o(context, GalleryClipDetector.DETECT_NAME)
        }
    }
}
