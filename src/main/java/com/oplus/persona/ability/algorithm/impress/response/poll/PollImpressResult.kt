package com.oplus.persona.ability.algorithm.impress.response.poll

import androidx.annotation.Keep

import com.oplus.persona.ability.algorithm.impress.response.data.Impression

/**
 * 印象等定时任务标签轮询结果
 *
 * @property status 轮询状态，参考 [STATUS_COMPLETED], [STATUS_POLLING]
 * @property impressionItems 标签信息列表
 * @property taskType 定时任务类型，参考 [AI_IMPRESSION_CREATE], [AI_IMPRESSION_DELETE]
 */
@Keep
data class PollImpressResult(
        val status: String, //轮询状态
        val impressionItems: List<Impression>?, //标签信息列表
        val taskType: String, // 定时任务类型
) {
    companion object {
        const val STATUS_COMPLETED: String = "COMPLETED"
        /**
         * The constant name differs from its value: a polling status arrives as "IN_PROGRESS".
         */
        const val STATUS_POLLING: String = "IN_PROGRESS"
        const val AI_IMPRESSION_CREATE = "AI_IMPRESSION_CREATE" //印象创建
        const val AI_IMPRESSION_DELETE = "AI_IMPRESSION_DELETE" //印象删除
    }

    /**
     * Logs only the item count, or null when the list is absent, so impression contents stay out
     * of logs.
     */
    override fun toString(): String {
        return "PollImpressResult(status='$status', impressionItems size is ${impressionItems?.size}, taskType=$taskType)"
    }
}
