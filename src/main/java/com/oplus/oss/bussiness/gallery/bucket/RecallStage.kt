package com.oplus.oss.bussiness.gallery.bucket

/** 补回阶段：在当前已知集合外按规则补回 */
interface RecallStage {
    /**
     * recall returns only the images newly added by this stage, not alreadyPicked.
     */
    val name: String
    fun isEnabled(): Boolean
    /**
     * @param source 参与补回判定的原始候选
     * @param alreadyPicked 前面阶段已选中的图片
     * @return 本阶段新补回的图片
     */
    fun recall(source: List<ImageMetaInfo>, alreadyPicked: List<ImageMetaInfo>): List<ImageMetaInfo>
}
