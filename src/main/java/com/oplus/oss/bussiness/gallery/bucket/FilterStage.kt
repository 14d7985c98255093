/*
 * Defines a named image-list filtering step whose implementations can be switched off through
 * isEnabled.
 */
package com.oplus.oss.bussiness.gallery.bucket

/** 过滤阶段：在当前图集合中做一次筛选 */
interface FilterStage {
    val name: String
    fun isEnabled(): Boolean
    fun filter(images: List<ImageMetaInfo>): List<ImageMetaInfo>
}
