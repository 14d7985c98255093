/*
 * Removes repeated settings entries from an LLM request's chunks and writes the result back to the
 * request. Only chunks whose dataType is "setting" take part. Each of their docIDs is mapped to a
 * title key under the settings index resource, and only the first chunk for each key is kept.
 * Chunks of other types or unknown classes always stay.
 */
package com.oplus.oss.common.ai.util

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.data.LLMRequestData
import com.oplus.oss.enginecore.searchengine.aisearch.data.LocalRequestLLMData
import com.oplus.oss.enginecore.searchengine.aisearch.data.RequestLLMData
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter

/**
 * 清除设置 LLM 数据中的重复项
 */
internal object SettingsLLMDataDeduplicationUtil {
    private const val TAG = "SettingsLLMDataDeduplicationUtil"

    @JvmStatic
    fun removeDuplicateSettingsChunks(
        request: LLMRequestData?
    ) {
        // When the request or its chunks are null, the method returns without changing anything.
        val dataList = request?.chunks ?: return

        val chunkList = dataList.toMutableList()

        // 用于存储已出现过的键的集合（利用 Set 的高效查找特性）
        val seenKeys = LinkedHashSet<String>() // 使用 LinkedHashSet 保持插入顺序，尽管在这里不是必需的，但这是个好习惯

        val iterator = chunkList.iterator() // 创建一个迭代器
        while (iterator.hasNext()) {
            val item = iterator.next() // 获取下一个元素
            val key = if (item is RequestLLMData) {
                if (item.dataType != "setting") {
                    null
                } else {
                    item.docID
                }
            } else if (item is LocalRequestLLMData) {
                if (item.dataType != "setting") {
                    null
                } else {
                    item.docID
                }
            } else {
                DmpLog.info(TAG, "unknown type of LLMData")
                null
            }

            if (key == null) continue

            // Dedup is by title key, not docID, so two docIDs that share a title key collapse to
            // one. A docID that is not an integer makes toInt throw, and a null title key makes !!
            // throw.
            val primaryKey = MetaInfoTableAdapter.getTitleKey(
                ConfigManager.getInstance().getIndexConfig("settings").resourceID, key.toInt()
            )!!

            // 尝试向集合中添加 key，如果 add 返回 false (表示已存在)，则移除当前元素
            if (!seenKeys.add(primaryKey)) {
                iterator.remove() // 安全地从当前集合中移除元素
            }
        }
        // toSet keeps the iteration order, so for [setting doc 7, web, setting doc 7] the result
        // is [setting doc 7, web]; chunks that are equal also collapse here.
        request.chunks = chunkList.toSet()
    }
}
