package com.oplus.oss.common.utils.image

/**
 * Image tag result.
 */
data class ImageTagResult(
    val tagList: List<String>, val tagState: Int
) {

    companion object {

        const val TAG_STATE_TARGET = 1
        const val TAG_STATE_UNKNOWN = 0
    }

    /**
     * Is tag state empty.
     *
     * @return Boolean : result
     */
    fun isTagStateEmpty(): Boolean {
        // Only state 0 counts as empty. A target state with an empty list does not.
        return tagState == TAG_STATE_UNKNOWN
    }
}
