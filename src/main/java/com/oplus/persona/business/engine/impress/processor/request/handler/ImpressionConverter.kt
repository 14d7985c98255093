package com.oplus.persona.business.engine.impress.processor.request.handler

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.ability.algorithm.impress.response.data.Impression
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity

/**
 * 数据转换器
 * 
 * 负责将云侧 Impression 对象转换为本地存储和回调使用的各种数据对象。
 */
class ImpressionConverter {
    
    /**
     * 转换为记忆实体列表
     * 
     * 过滤掉待删除状态的记忆项，将 Impression 转换为 MemoryEntity。
     * 
     * @param userId 用户 ID
     * @param impressions 云侧印象列表
     * @return 记忆实体列表（已过滤待删除项）
     */
    private fun toMemoryEntities(
        userId: String,
        impressions: List<Impression>
    ): List<MemoryEntity> {
        // Only the exact status "PENDING_DELETE" is dropped. A null status passes and is stored as
        // an empty string.
        return impressions
            .filter { it.status != "PENDING_DELETE" }
            .map { impression ->
                toMemoryEntity(userId, impression)
            }
    }
    
    /**
     * 转换为记忆标签实体列表
     * 
     * 提取印象的标签信息，构建标签与记忆 ID 的映射关系。
     * 过滤掉待删除状态的记忆项。
     * 
     * @param userId 用户 ID
     * @param impressions 云侧印象列表
     * @return 记忆标签实体列表
     */
    private fun toMemoryTagEntities(
        userId: String,
        impressions: List<Impression>
    ): List<MemoryTagEntity> {
        // 标签文本 -> 记忆 ID 列表
        val tagToMemoryIds = mutableMapOf<String, MutableList<Long>>()
        // 标签文本 -> 首个出现的 emoji
        val tagEmojiMap = mutableMapOf<String, String>()
        
        // 遍历处理每个印象
        impressions.forEach { impression ->
            // 跳过待删除状态的记忆项
            if (impression.status == "PENDING_DELETE") {
                // Uses the same filter as toMemoryEntities, so tags never reference memories
                // dropped there. An impression without tags still appears in memories.
                return@forEach
            }
            
            // 处理标签数据
            val tags = impression.tags ?: return@forEach
            
            // For example, impressions 1 and 2 both tagged "food" give one entity with memoryIds
            // [1, 2] and impression 1's emoji. The same tag repeated within one impression adds
            // its ID twice. mutableMapOf keeps tags in first-seen order.
            tags.forEach { tag ->
                // 添加到标签映射
                tagToMemoryIds.getOrPut(tag.text) { mutableListOf() }
                    .add(impression.id)

                // 保存emoji（保留首个值）
                tagEmojiMap.putIfAbsent(tag.text, tag.emoji)
            }
        }
        
        // 构建 MemoryTagEntity 列表（每个 tag 一条数据）
        return tagToMemoryIds.map { (tagText, memoryIds) ->
            MemoryTagEntity(
                accountId = userId,
                tagContent = tagText,
                emoji = tagEmojiMap[tagText].orEmpty(),
                memories = memoryIds.toCollection(ArrayList())
            )
        }
    }
    
    /**
     * 构建传输数据
     * 
     * 将云侧返回的印象列表转换为 RequestResultData 格式，用于回调传递。
     * 
     * @param userId 用户 ID
     * @param impressions 主要印象列表（用于 memories 和 tags）
     * @param impressTemplate 印象模板（可选）
     * @param pollingId 轮询 ID（可选）
     * @param modifyMemoryRequestId 修改记忆请求 ID（可选）
     * @param modifyMemoryRequestMessage 修改记忆请求消息（可选）
     * @param config 印象配置（可选）
     * @param taskType 任务类型（可选）
     * @return 请求结果数据
     */
    fun buildTransferData(
        userId: String,
        impressions: List<Impression>,
        impressTemplate: String? = null,
        pollingId: String? = null,
        modifyMemoryRequestId: String? = "",
        modifyMemoryRequestMessage: String? = "",
        config: ImpressConfig? = null,
        taskType: String? = null
    ): RequestResultData {
        // Tags and memories are derived from the same list with the same pending-delete filter.
        // The two modify fields default to an empty string, while the other optional fields
        // default to null.
        return RequestResultData(
            userId = userId,
            pollingId = pollingId,
            memoryTags = toMemoryTagEntities(userId, impressions),
            memories = toMemoryEntities(userId, impressions),
            impressionTemplate = impressTemplate,
            modifyMemoryRequestId = modifyMemoryRequestId,
            modifyMemoryRequestMessage = modifyMemoryRequestMessage,
            config = config,
            taskType = taskType
        )
    }
    
    /**
     * 转换单个 Impression 为 MemoryEntity
     * 
     * @param userId 用户 ID
     * @param impression 云侧印象对象
     * @return 记忆实体
     */
    private fun toMemoryEntity(
        userId: String,
        impression: Impression
    ): MemoryEntity {
        // Nullable second category, emoji and status become empty strings, while content and
        // primaryCategory are copied as they are.
        return MemoryEntity(
            memoryId = impression.id,
            accountId = userId,
            content = impression.content,
            primaryCategory = impression.primaryCategory,
            secondCategory = impression.secondCategory.orEmpty(),
            secondCategoryEmoji = impression.secondCategoryEmoji.orEmpty(),
            updateTime = impression.updateTime,
            status = impression.status.orEmpty()
        )
    }
}
