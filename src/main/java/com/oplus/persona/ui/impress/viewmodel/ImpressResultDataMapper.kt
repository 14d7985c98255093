/*
 * Turns memory database entities into flat UI item lists. Both builders first group entities by
 * `secondCategory`, then write a header item for each group followed by that group's entries.
 * `buildGroupedItems` adds a spacer before each header and tags every data item with its position
 * in the group. `buildCategorizedItems` writes title and content items instead. One shared
 * instance is created lazily.
 */
package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultContentItem
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultTitleItem
import com.oplus.persona.ui.impress.viewmodel.data.IndexType
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDataUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDimensionUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryViewType
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem

/**
 * 将 Entity 映射为UI数据
 */
internal class ImpressResultDataMapper {

    /**
     * `toMutableList` copies `memories`, so changes to the item's list leave the entity's list
     * unchanged.
     */
    fun toMemoryTagItem(entity: MemoryTagEntity) =
        MemoryTagItem(
            id = entity.id,
            tagContent = entity.tagContent,
            emoji = entity.emoji,
            memories = entity.memories.toMutableList(),
        )

    fun buildGroupedItems(memoryEntities: List<MemoryEntity>): List<MemoryUIItem> {
        // `mutableMapOf` keeps insertion order, so groups follow the first appearance of each
        // category and entities keep input order inside a group. For example, categories A, B, A
        // become group A (first and third entity) followed by group B.
        val grouped = mutableMapOf<String, MutableList<MemoryEntity>>()
        for (entity in memoryEntities) {
            grouped.getOrPut(entity.secondCategory) { mutableListOf() }.add(entity)
        }

        val result = mutableListOf<MemoryUIItem>()
        grouped.forEach { (secondCategory, items) ->
            result.add(MemoryUIItem(viewType = MemoryViewType.SPACE))
            // The header carries the group size, so a group of three gives a count of 3.
            result.add(MemoryDimensionUIItem(secondCategory, items.size))
            items.forEachIndexed { index, item ->
                val indexType = when (index) {
                    // The position is derived from the index. A group of one gives SINGLE, a group
                    // of two gives FIRST and LAST, and a group of three gives FIRST, MIDDLE, LAST.
                    // An empty input list yields an empty result.
                    0 -> if (items.size == 1) IndexType.SINGLE else IndexType.FIRST
                    items.size - 1 -> IndexType.LAST
                    else -> IndexType.MIDDLE
                }
                result.add(MemoryDataUIItem(item.memoryId, item.content, indexType, item.status, secondCategory))
            }
        }
        return result
    }

    /**
     * 将记忆实体列表构建为按二级分类分组的展示列表。
     * 每个分组以标题条目（[ImpressResultTitleItem]）开头，后跟该分类下的内容条目（[ImpressResultContentItem]）。
     * 初始点赞状态默认为 false。
     *
     * @param memoryEntities 原始记忆实体列表
     * @return 按分类分组的展示项列表
     */
    fun buildCategorizedItems(memoryEntities: List<MemoryEntity>): List<ViewTypeItem> {
        val grouped = mutableMapOf<String, MutableList<MemoryEntity>>()
        for (entity in memoryEntities) {
            // This is the same ordered grouping as `buildGroupedItems`, but without spacer items.
            grouped.getOrPut(entity.secondCategory) { mutableListOf() }.add(entity)
        }

        val result = mutableListOf<ViewTypeItem>()
        grouped.forEach { (category, items) ->
            result.add(ImpressResultTitleItem(title = category, subCount = items.size))
            items.forEach { entity ->
                result.add(
                    ImpressResultContentItem(
                        id = entity.memoryId,
                        content = entity.content,
                        group = category,
                        isLike = false
                    )
                )
            }
        }
        return result
    }

    companion object {
        /**
         * The mapper is created on first access and then reused; the class has no fields.
         */
        val instance: ImpressResultDataMapper by lazy { ImpressResultDataMapper() }
    }
}
