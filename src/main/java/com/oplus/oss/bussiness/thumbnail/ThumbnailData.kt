/*
 * One pending document to thumbnail, and whether the loader may use its cache.
 */
package com.oplus.oss.bussiness.thumbnail

data class ThumbnailData(
    val docID: Int,
    val path: String,
    val useCache: Boolean,
)
