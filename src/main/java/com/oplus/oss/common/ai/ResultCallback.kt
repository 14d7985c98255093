package com.oplus.oss.common.ai

import com.google.gson.JsonArray

/**
 * The trailing parameters default to null, so Kotlin callers can omit them. Java callers must
 * still pass all thirteen.
 */
interface ResultCallback {

    /**
     * callback
     * @param code ResultCodeEnum
     * @param message message
     * @param keys keys
     * @param names names
     * @param paths paths
     * @param tags tags
     * @param exist exist
     * @param resName resName
     * @param path file path
     * @param values score
     * @param poiPathList locationInfo
     */
    fun onResult(
        code: Int,
        message: String?,
        keys: MutableList<String>,
        names: MutableList<String>,
        paths: MutableList<String>,
        tags: MutableList<String>,
        exist: Boolean,
        resName: String,
        path: String?,
        values: List<String>?,
        poiPathList: String? = null,
        ids: MutableMap<String, JsonArray>? = null,
        image: Boolean? = null,
    )
}
