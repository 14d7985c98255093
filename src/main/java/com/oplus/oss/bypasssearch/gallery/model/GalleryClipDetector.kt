/*
 * Binds the base detector to the fixed name "image_clip", which GalleryClipClient also passes to
 * its AiToolkit checks.
 */
package com.oplus.oss.bypasssearch.gallery.model

import android.content.Context
import com.oplus.aiunit.core.base.BaseDetector
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot

class GalleryClipDetector(context: Context) : BaseDetector<BaseAiUnit, OutputSlot>(context, DETECT_NAME) {
    companion object {
        const val DETECT_NAME = "image_clip"
    }
}
