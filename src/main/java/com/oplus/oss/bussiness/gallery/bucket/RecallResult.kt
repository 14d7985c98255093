/*
 * Holds recalled images with a strategy name; count defaults to images.size.
 */
package com.oplus.oss.bussiness.gallery.bucket

data class RecallResult(
    val images: List<ImageMetaInfo>,
    val strategyName: String,
    val count: Int = images.size
)
