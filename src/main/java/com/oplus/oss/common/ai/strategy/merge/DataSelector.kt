/*
 * Splits a fixed number of result slots among search-result cursors, then fills the chosen cursors
 * concurrently. prepare sorts incoming cursors into four groups: kept, ground-truth-only,
 * time-sort-only and dropped. It then computes per-resource caps in resourceLimits and
 * highPriorLimits from the query type's recall and passthrough budgets. select fills gallery and
 * Picture together in one task so pictures that gallery already returned are skipped, fills the
 * other kept cursors and the side groups in parallel tasks on the given scope, and gathers the
 * results in a fixed order. prepare must run before select, because select reads queryTypeConfig,
 * which only prepare sets.
 */
package com.oplus.oss.common.ai.strategy.merge

import android.database.Cursor
import com.oplus.oss.bypasssearch.SearchResultCursor
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.AISearchHelper.QueryTypeConfig
import com.oplus.oss.common.eventtrack.searchSource
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.generator.GalleryMetadataGenerator
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.explainvalue.AISearchSyncCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.IAISearchCursor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * Lists and limit maps are only appended to in the shown code. The pass, fail and unreviewed
 * totals are summed from the selected cursors on each select call.
 */
class DataSelector(private var scope: CoroutineScope) {
    private var passCount: Int = 0
    private var failCount: Int = 0
    private var unreviewCount: Int = 0
    private lateinit var queryTypeConfig: QueryTypeConfig
    /**
     * AISearchSyncCursor objects of non-kept resources that carry ground-truth data; select keeps
     * one only if its ground-truth fill returns more than zero.
     */
    private val groundTruthCursors: MutableList<AISearchSyncCursor> = mutableListOf()
    /**
     * AISearchSyncCursor objects of non-kept resources that carry only time-sort recall data;
     * select keeps one only if its time-sort fill returns more than zero.
     */
    private val timeSortCursors: MutableList<AISearchSyncCursor> = mutableListOf()
    /**
     * Cursors kept by prepare; select draws gallery, Picture and every other filled cursor from
     * here.
     */
    private val allCursors: MutableList<Cursor> = mutableListOf()
    private var selectedCursors: MutableList<Cursor> = mutableListOf()
    /**
     * Final cap per resource used by select: the high-priority share plus the normal share.
     */
    private val resourceLimits = HashMap<String, Int>()
    /**
     * High-priority share per resource, passed as the second argument to initCursor in select.
     */
    private val highPriorLimits = HashMap<String, Int>()
    /**
     * Recall budget per resource after normalizeQuota scales it to recallTopK; serves as the
     * weights for the normal share.
     */
    private val normalLimits = HashMap<String, Int>()
    /**
     * Passthrough budget per resource scaled to passthroughTopK; serves as the weights for the
     * high-priority share.
     */
    private val secondaryLimits = HashMap<String, Int>()
    /**
     * Resources in this set are filled by the combined gallery/picture task instead of the generic
     * per-cursor tasks.
     */
    private val galleryAndPictureResources = hashSetOf("Picture", "gallery")

    // get dist bill
    private fun normalizeQuota(allResources: List<String>, billMap: Map<String, Int>, targetMap: HashMap<String, Int>, targetSize: Int, minSize: Int) {
        // Resources missing from billMap get minSize, and a resource listed twice keeps one entry.
        // Example: bills A=3 and B=3, with C missing and minSize 3, give 3,3,3 (sum 9).
        allResources.forEach { key ->
            val c = billMap[key]
            targetMap[key] = (c ?: minSize)
        }

        val billSize = targetMap.values.sum()
        // All-zero weights cannot be scaled, so every resource gets nothing.
        if (billSize == 0) {
            targetMap.keys.forEach { key ->
                targetMap[key] = 0
            }
            DmpLog.debug(TAG, "no passthrough for resource [${targetMap.keys.joinToString()}]")
            return
        }

        // Each entry is scaled by targetSize/billSize with integer division, and the rounding loss
        // is then handed out one unit per key in map iteration order. Continuing 3,3,3 toward 10:
        // each becomes 30/9 = 3, so alloc is 9 and left is 1, and the first key iterated gets 4.
        // Since each floor loses less than one unit, left is always smaller than the key count.
        if (billSize != targetSize) {
            // 先进行初步的分配
            targetMap.forEach { (key, count) ->
                targetMap[key] = (count * targetSize) / billSize
            }

            val alloc = targetMap.values.sum()
            val left = targetSize - alloc
            targetMap.keys.take(left).forEach { key ->
                targetMap[key] = (targetMap[key] ?: 0) + 1
            }
        }

        DmpLog.debug(TAG, "normalize size before $billSize -> $targetSize, result targetMap ${targetMap.keys.joinToString { "${targetMap[it]}" }}")
    }

    /**
     * 根据bills计算每种资源的额度
     *
     * @param billMap 每种资源的实际数据量
     * @param quotaMap 之前已经分配的额度
     * @return 每种资源的新的可分配额度
     */
    private fun distributeQuota(allResources: List<String>, billMap: Map<String, Int>, quotaMap: Map<String, Int>): HashMap<String, Int> {
        // Every resource starts at zero, so resources that receive nothing still appear in the
        // result.
        val retQuota = allResources.associateWithTo(LinkedHashMap()) { 0 }
        val balance = billMap.toMutableMap()
        // Only resources with both a positive weight and data left take part; distinct keeps a
        // resource from being served twice per round.
        val isolated = allResources.distinct().filter { (quotaMap[it] ?: 0) > 0 && (balance[it] ?: 0) > 0 }.toMutableList()
        // The total to hand out is the whole quota, including the share of resources that have no
        // data, so that share flows to the others by weight.
        var remaining = quotaMap.values.sum()

        // Example: quota A=6, B=4 and data A=2, B=20. Round one: ratio is 10/10 = 1 and minRatio
        // is min(2/6, 20/4) = 1/3, so A gets 2 and B gets floor(4/3) = 1. That leaves remaining at
        // 7, and A is removed as exhausted. Round two: ratio is 7/4, minRatio is capped at 1, and
        // B gets 7. Result: A=2, B=8.
        while (isolated.isNotEmpty() && remaining > 0) {
            // 按权重计算数据量，并确保不超过 balance
            val totalWeight = isolated.sumOf { (quotaMap[it] ?: 0).toDouble() }
            val ratio = remaining.toDouble() / totalWeight
            var minRatio = 1.0

            // 计算所有资源的可用比例
            for (key in isolated) {
                // minRatio is the largest common scale at which no resource's share exceeds its
                // remaining data, so a round does not hand out more than the data supports.
                minRatio = min(minRatio, (balance[key] ?: 0).toDouble() / ((quotaMap[key] ?: 0) * ratio))
            }

            // 选取最小可用比例，限制数据量
            minRatio = minRatio.coerceAtMost(1.0)

            val iterator = isolated.iterator()
            while (iterator.hasNext() && remaining > 0) {
                val key = iterator.next()
                // At least one unit per resource per round keeps the loop moving when flooring
                // would give zero.
                val giveOut = ((quotaMap[key] ?: 0).toDouble() * ratio * minRatio).toInt().coerceAtLeast(1)
                remaining -= giveOut
                balance[key] = (balance[key] ?: 0) - giveOut
                retQuota[key] = (retQuota[key] ?: 0) + giveOut
                // Exhausted resources leave the pool, and the next round re-splits what is left
                // among the others.
                if ((balance[key] ?: 0) <= 0) {
                    iterator.remove()
                }
            }
        }
        return HashMap(retQuota)
    }

    // whether the record was already picked within the high-priority quota of its resource
    private fun Map<String, Set<Pair<Int, Int>>>.matchesTarget(rec: CombineDocInfo, resource: String): Boolean {
        // For this resource, a record counts only when both its docId and sortRank equal a picked
        // pair.
        if (resource == "com.oplus.aimemory#donate_AIMemory") {
            return getOrDefault(resource, emptySet()).contains(Pair(rec.docId, rec.sortRank))
        }
        // For other resources, only the record's sortRank is compared: against the picked
        // sortRank, or against the picked docId when that sortRank is negative.
        return getOrDefault(resource, emptySet()).any { (docId, sortRank) ->
            rec.sortRank == (if (sortRank >= 0) sortRank else docId)
        }
    }

    /**
     * 初始化并划分所有游标的额度。
     *
     * 此方法根据查询类型配置和可用资源，将游标分类，并为每个资源分配上限和优先级上限。
     *
     * @param rawCursors 从各资源获取的原始游标列表，每个游标对应一个已选的搜索结果数据
     * @param queryType 包含查询类型配置，定义当前查询的意图和召回/直通资源的相关信息
     */
    fun prepare(rawCursors: List<Cursor>, queryType: QueryTypeConfig) {
        queryTypeConfig = queryType
        DmpLog.debug(TAG, "try to prepare ${rawCursors.size} cursors with ${queryType}")
        // Also sets the event-tracking search source as a side effect.
        searchSource = queryType.queryType
        // Resources named in either the recall map or the passthrough map of the query type are
        // kept.
        val highResource = hashSetOf<String>().apply {
            addAll(queryType.recallRes2CountMap.keys)
            addAll(queryType.passthroughRes2CountMap.keys)
        }

        val cursorList = mutableListOf<Cursor>().apply {
            rawCursors.forEach { cursor ->
                if (cursor !is IAISearchCursor) {
                    return@forEach
                }

                // Checks run in order. A cursor of a kept resource, or one keeping local data,
                // never goes to a side list, and a cursor with both ground-truth and time-sort
                // data goes only to groundTruthCursors.
                if (cursor.getResource() in highResource || (cursor.isKeepLocalData())) {
                    add(cursor)
                } else if (cursor is AISearchSyncCursor && cursor.getGroundTruthCount() > 0) {
                    groundTruthCursors.add(cursor)
                    DmpLog.debug(TAG, "drop groundTruth ${cursor.getResource()}")
                } else if (cursor is AISearchSyncCursor && cursor.getTimeSortRecallCount() > 0) {
                    timeSortCursors.add(cursor)
                    DmpLog.debug(TAG, "drop timeSort ${cursor.getResource()}")
                } else {
                    DmpLog.debug(TAG, "drop ${cursor.getResource()}")
                }
            }
        }

        allCursors.addAll(cursorList)
        val iAISearchCursors = allCursors.filterIsInstance<IAISearchCursor>()
        val resource2Cursor: Map<String, List<IAISearchCursor>> =
            iAISearchCursors.groupBy { it.getResource() }
        val highPriorCountMap = resource2Cursor.mapValues { entry: Map.Entry<String, List<IAISearchCursor>> ->
            entry.value.sumOf { cursor -> cursor.getHighPriorCnt() }
        }
        // Normal capacity is each cursor's max count minus its high-priority count, summed per
        // resource.
        val normalMaxCountMap = resource2Cursor.mapValues { entry: Map.Entry<String, List<IAISearchCursor>> ->
            entry.value.sumOf { cursor -> cursor.getMaxCount() - cursor.getHighPriorCnt() }
        }
        val allResources: List<String> = cursorList.filterIsInstance<IAISearchCursor>().map { it.getResource() }
        val priorCountSum = highPriorCountMap.values.sum()
        val maxCountSum = normalMaxCountMap.values.sum()
        // When everything fits within recallTopK, no split is needed and each resource may return
        // all it has.
        if (priorCountSum + maxCountSum <= queryType.recallTopK) {
            resourceLimits.putAll(allResources.associateWithTo(mutableMapOf()) {
                (highPriorCountMap[it] ?: 0) + (normalMaxCountMap[it] ?: 0)
            })

            highPriorLimits.putAll(allResources.associateWithTo(mutableMapOf<String, Int>()) {
                (highPriorCountMap[it] ?: 0)
            })

            DmpLog.info(
                TAG, "prepare end, send all $priorCountSum/$maxCountSum to llm, ${resourceLimits.values.sum()}: "
                        + "${
                    resourceLimits.keys.joinToString(separator = ",", prefix = "[", postfix = "]") {
                        "$it: ${resourceLimits[it]}"
                    }
                }"
            )
            return
        }

        // recall参与优先级配比的数量
        normalizeQuota(allResources, queryType.recallRes2CountMap, normalLimits, queryType.recallTopK, (queryType.recallTopK * 0.1).toInt())

        // passthrough参与优先级配比的数量
        normalizeQuota(allResources, queryType.passthroughRes2CountMap, secondaryLimits, queryType.passthroughTopK, 0)

        // first step
        highPriorLimits.putAll(distributeQuota(allResources, highPriorCountMap, secondaryLimits))

        // second step
        val countMap = highPriorLimits.map { (resource, count) ->
            val c = allCursors.firstOrNull { cursor -> (cursor is AISearchSyncCursor) && cursor.getResource() == resource } as? AISearchSyncCursor
            // For each resource, the first highPriorLimits[resource] cached records of its first
            // sync cursor are taken as the records the high-priority share covers.
            resource to (c?.getCacheData()?.asSequence()?.map { it.docId to it.sortRank }?.take(count)?.toSet() ?: setOf())
        }.toMap()
        // Normal demand per resource counts the cached records whose flags map to no source type
        // name and that are not among those high-priority picks. Cursors of other types count
        // their max count.
        val longNormalCount = resource2Cursor.mapValues { entry: Map.Entry<String, List<IAISearchCursor>> ->
            entry.value.sumOf { cursor ->
                if (cursor is AISearchSyncCursor) {
                    cursor.getCacheData()?.filter { rec ->
                        StringMatchUtils.getSourceTypeName(rec.flags.toString()) == null && !(countMap.matchesTarget(rec, cursor.getResource()))
                    }?.size ?: 0
                } else {
                    cursor.getMaxCount()
                }
            }
        }
        // Normal slots are split by the recall weights, each capped by that demand.
        val baseNormalCountMap = distributeQuota(allResources, longNormalCount, normalLimits)

        // result
        resourceLimits.putAll(allResources.associateWithTo(mutableMapOf<String, Int>()) {
            // Example: a resource with 3 high-priority slots and 5 normal slots ends with a limit
            // of 8.
            highPriorLimits.getOrDefault(it, 0) + baseNormalCountMap.getOrDefault(it, 0)
        })
        DmpLog.debug(TAG, "prepare end, data/${resourceLimits.values.sum()}: "
                + resourceLimits.keys.joinToString(separator = ",", prefix = "[", postfix = "]") { "$it: ${resourceLimits[it]}" })
    }

    /**
     * 异步并根据查询类型及配置选择合适的数据游标。
     *
     * 此方法负责根据不同的查询类型和资源分配规则，选择合适的数据游标进行异步处理。它包括对画廊、图片和其他本地资源的处理逻辑：
     * 1. 根据查询类型和配置，动态决定从每种资源中抽取数据的数量。
     * 2. 异步地处理画廊和图片的数据，并根据上下文感知信息进行数据填充。
     * 3. 对其他资源进行异步加载，并根据需求填充数据。
     *
     * @return 选定的游标列表，这些游标已根据数据填充和查询类型进行过滤和处理。
     */
    suspend fun select(): List<Cursor> {
        // Only cursors kept by prepare are used here; the side lists are handled separately below.
        val syncCursors = allCursors.filterIsInstance<IAISearchCursor>()
        // Every cursor of a gallery or Picture resource is left out of the generic tasks,
        // including any not picked as gallery or picture below.
        val noneGalleryAndPicture = syncCursors.filterNot { it.getResource() in galleryAndPictureResources }

        // gallery
        val gallery = allCursors.filterIsInstance<AISearchSyncCursor>().firstOrNull { it.getResource() == "gallery" }

        // picture
        val picture = allCursors.filterIsInstance<SearchResultCursor>().firstOrNull { it.getResource() == "Picture" }
        // picSelected and galleryHit are changed only inside the picMerge task.
        var picSelected = 0
        val galleryHit = hashSetOf<String>()

        val toGallery = resourceLimits["gallery"] ?: 0
        val toPic = resourceLimits["Picture"] ?: 0
        // Gallery is filled first in the same task, so its media ids are known before picture rows
        // are chosen. Splitting the two into separate tasks would break that ordering.
        val picMerge = scope.async {
            if (toGallery > 0 && gallery != null) {
                // Reads the same key as toGallery, so this equals toGallery.
                val importantCount = resourceLimits[gallery.getResource()] ?: 0
                gallery.initCursor(importantCount)
                gallery.fillTimeSortRecallCursor(queryTypeConfig.contextAwareIntent)
                var count = 0
                // Rewinds before walking; only the first toGallery rows feed galleryHit.
                gallery.moveToPosition(-1)
                while (gallery.moveToNext() && count < toGallery) {
                    count++
                    val text = GalleryMetadataGenerator.getMediaId(gallery)
                    if (text.isNotEmpty()) {
                        galleryHit.add(text)
                    }
                }
            }

            if (toPic > 0 && picture != null) {
                var shiftCursor = picture.resolveSourceCursor()
                shiftCursor.moveToPosition(-1)
                while (shiftCursor.moveToNext()) {
                    if (picSelected >= toPic) {
                        break
                    }
                    // Picture rows whose media id gallery already returned are skipped, so picture
                    // slots go to rows gallery does not show.
                    if (GalleryMetadataGenerator.getMediaId(shiftCursor) !in galleryHit) {
                        picture.addRowFromCursor(shiftCursor)
                        picSelected++
                    }
                }

                // Called with the number of rows actually added, which can be below toPic.
                picture.fillRows(picSelected)
                // If pictures run short, the missing count is offered to gallery unless toGallery
                // plus that count exceeds gallery's max count. Example: toPic 5, 3 pictures added,
                // toGallery 10 and a max of 12; 12 does not exceed 12, so appendCursor(2) is
                // tried.
                if (picSelected < toPic) {
                    val remain = toPic - picSelected
                    if (gallery != null) {
                        if ((toGallery + remain) > gallery.getMaxCount()) {
                            // 超出gallery最大可填充数量，不再追加
                        } else if (!gallery.appendCursor(remain)) {
                            DmpLog.report(TAG, " append gallery failed with ${remain}/${resourceLimits["gallery"]}")
                        }
                    } else {
                        DmpLog.report(TAG, "no more pic")
                    }
                }
            }
        }

        // 预先创建其他资源的异步加载任务
        val groundTruthLimit: AtomicInteger = AtomicInteger(
            RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig().maxGroundTruthRecall
        )

        // One task runs per kept non-gallery cursor. Sync cursors are sized by limits looked up
        // under the resource name ConfigManager returns for resID, and search-result cursors by
        // their own resource name. Any other cursor type yields null and is dropped.
        val deferredResult = noneGalleryAndPicture.map {
            scope.async {
                if (it is AISearchSyncCursor) {
                    val resId = ConfigManager.getInstance().getResource(it.resID)
                    it.initCursor(resourceLimits[resId] ?: 0, highPriorLimits[resId] ?: 0)
                    // The same AtomicInteger is passed to every ground-truth fill here and in the
                    // side tasks, so these concurrent calls act on one shared value.
                    it.fillGroundTruthCursor(groundTruthLimit)
                    it.fillTimeSortRecallCursor(queryTypeConfig.contextAwareIntent)
                    if (AISearchHelper.isPluginVersionSupported()) {
                        it.fillSimplifiedCursor()
                    }
                    it
                } else if (it is SearchResultCursor) {
                    it.fillRows(resourceLimits[it.getResource()] ?: 0)
                    it
                } else {
                    null
                }
            }
        }

        // Side cursors are kept only when their fill returns more than zero.
        val deferedGroundTruthCursors = groundTruthCursors.map {
            scope.async {
                it.takeIf { cursor -> cursor.fillGroundTruthCursor(groundTruthLimit) > 0 }
            }
        }

        val deferedTimeSortCursors = timeSortCursors.map {
            scope.async {
                it.takeIf { cursor -> cursor.fillTimeSortRecallCursor(queryTypeConfig.contextAwareIntent) > 0 }
            }
        }

        // Gallery and picture come first in the result, rewound to before their first row. Each is
        // added whenever it was found, even with a zero limit.
        picMerge.await()
        gallery?.moveToPosition(-1)
        gallery?.let { selectedCursors.add(it) }
        picture?.moveToPosition(-1)
        picture?.let { selectedCursors.add(it) }
        // 等待所有资源加载完成
        selectedCursors.addAll(deferredResult.awaitAll().filterNotNull())
        // After gallery and picture come the generic results in cursor order, then the non-empty
        // ground-truth cursors and then the non-empty time-sort cursors.
        selectedCursors.addAll(deferedGroundTruthCursors.awaitAll().filterNotNull())
        selectedCursors.addAll(deferedTimeSortCursors.awaitAll().filterNotNull())
        // Totals are added to rather than reset, so a second select call counts its cursors again.
        selectedCursors.forEach { cursor ->
            if (cursor is AISearchSyncCursor) {
                passCount += cursor.passSize
                failCount += cursor.failSize
                unreviewCount += cursor.unreviewSize
            }
        }
        return selectedCursors
    }

    fun getPassCount(): Int = passCount

    fun getFailCount(): Int = failCount

    fun getUnreviewCount(): Int = unreviewCount

    /**
     * Returns the list that select fills, which is empty before select runs.
     */
    fun getSelectedCursors(): List<Cursor> = selectedCursors

    companion object {
        private const val TAG = "DataSelector"
    }
}
