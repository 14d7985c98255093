/*
 * Defines a fixed four-step recall pipeline. Implementers supply candidate filtering plus primary
 * and secondary recall, and may reshape the input through prepareOrigin.
 */
package com.oplus.oss.bussiness.gallery.bucket

internal interface TwoPassRecallStrategy {

    fun getPriority(): Int
    fun prepareOrigin(origin: List<ImageMetaInfo>): List<ImageMetaInfo> = origin
    fun filterCandidates(candidates: List<ImageMetaInfo>): List<ImageMetaInfo>
    fun recallPrimary(candidates: List<ImageMetaInfo>): List<ImageMetaInfo>
    fun recallSecondary(candidates: List<ImageMetaInfo>, primary: List<ImageMetaInfo>): List<ImageMetaInfo>

    /**
     * Secondary recall receives the primary result, so it can build on what primary recall already
     * chose.
     */
    fun recall(origin: List<ImageMetaInfo>): List<ImageMetaInfo> {
        val processedOrigin = prepareOrigin(origin)
        val candidates = filterCandidates(processedOrigin)
        val primary = recallPrimary(candidates)
        val secondary = recallSecondary(candidates, primary)
        // distinct keeps the first occurrence, so primary images come first and duplicates found
        // by secondary recall are dropped.
        return (primary + secondary).distinct()
    }
}
