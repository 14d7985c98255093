package com.oplus.oss.bypasssearch.gallery.model

import android.content.Context
import com.oplus.aiunit.core.base.o
import com.oplus.aiunit.core.base.p
import com.oplus.aiunit.core.base.q

class GalleryClipDetector(context: Context) : o<p, q>(context, DETECT_NAME) {
    companion object {
        /**
         * GalleryClipClient's static checks also read this name, so renaming it affects them too.
         */
        const val DETECT_NAME = "image_clip"
    }
}
