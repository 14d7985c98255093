/*
 * Wraps on-device image labelling: isSupported asks the toolkit whether "image_label" detection is
 * supported, refreshAvailability caches that answer in an atomic flag, and detectLabels labels
 * bitmaps only while the flag is true. Until refreshAvailability stores true, detectLabels returns
 * an empty list with the unknown state.
 */
package com.oplus.oss.common.utils.image

import android.graphics.Bitmap
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Image label util.
 */
internal object ImageLabelUtil {

    /**
     * Starts false, so detection is refused until refreshAvailability has run and found support.
     */
    private val available = AtomicBoolean(false)

    /**
     * check is support AiUnit image classify.
     *
     * @return : result, true or false
     */
    @JvmStatic
    fun isSupported(): Boolean {
        val aiToolkit = com.oplus.aiunit.toolkits.AiToolkit.getDetectInfo(
            ContextUtils.getContext(), "image_label"
        )
        if (!aiToolkit.unsupportedBySelf) {
            DmpLog.debug("ImageTAGlUtil", "support image label")
            // The state is mapped to text only for logging; any supported result returns true,
            // including states logged as needing a download.
            val state = aiToolkit.state
            val stateText = when (state) {
                1, 2, 3 -> {
                    "STATE_AVAILABLE"
                }
                4, 6 -> {
                    "STATE_NEED_DOWNLOAD"
                }
                906 -> {
                    "STATE_UNAVAILABLE_PRIVACY_REJECT"
                }
                else -> {
                    ""
                }
            }
            DmpLog.debug("ImageTAGlUtil", "current state $state, $stateText")
            return true
        } else {
            DmpLog.report("ImageTAGlUtil", "not support image label")
        }
        return false
    }

    @JvmStatic
    fun refreshAvailability() {
        // Each call re-queries the toolkit, so availability can change between refreshes.
        available.set(isSupported())
    }

    /**
     * detect a bitmap and get 5 possible tag as StringList
     * @param bitmap source image
     * @return ImageTagResult
     */
    @JvmStatic
    fun detectLabels(bitmap: Bitmap?): ImageTagResult {
        if (!available.get()) {
            DmpLog.report(
                "ImageTAGlUtil", "AIUnit not available for image label detect"
            )
            return ImageTagResult(arrayListOf(), ImageTagResult.TAG_STATE_UNKNOWN)
        }
        val outTags = ArrayList<String>()
        val startTime = System.currentTimeMillis()
        if (bitmap != null) {
            val visionClient = com.oplus.aiunit.vision.client.VisionClient(
                ContextUtils.getContext(),
                com.oplus.aiunit.vision.detector.picture.PictureDetector(ContextUtils.getContext()),
                "LabelClient"
            )
            // A null slot or null result list leaves outTags empty; take(5) keeps the first five
            // labels in the order returned, so eight results give five tags.
            visionClient.detect(bitmap, false)?.let { visionSlot ->
                visionSlot.results?.let { list ->
                    list.take(5).forEach { slotInfo ->
                        val label: String = slotInfo.label
                        outTags.add(label)
                    }
                }
            }
        }
        DmpLog.debug(
            "ImageTAGlUtil", "classify time cost ${System.currentTimeMillis() - startTime} ${outTags.size}"
        )
        // A null bitmap or no detections still reports the target state with an empty list, unlike
        // the unknown state returned when unavailable.
        return ImageTagResult(outTags, ImageTagResult.TAG_STATE_TARGET)
    }
}
