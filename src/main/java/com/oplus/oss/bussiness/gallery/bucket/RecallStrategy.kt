/*
 * A recall step returns images from source, given those already picked, gated by isEnabled.
 */
package com.oplus.oss.bussiness.gallery.bucket

interface RecallStrategy {
    val name: String
    fun recall(source: List<ImageMetaInfo>, alreadyPicked: List<ImageMetaInfo>): List<ImageMetaInfo>
    fun isEnabled(): Boolean
}
