/*
 * Tracks indexing progress per resource for two kinds of work, keyword indexing ("initWork") and
 * vectorizing ("vectorizeWork"), and merges them into one percentage. setValidResources registers
 * both works for each resource and sets the denominator totalRatio. The set*TotalCount methods
 * create progress entries, and the update* methods then advance them. Each entry's progress is its
 * completion fraction times the work's weight times the resource's final result ratio, so a fully
 * finished resource contributes exactly its ratio. When a total is zero, a coroutine simulates
 * progress and then reports success to WorkStatusMonitor.
 */
package com.oplus.oss.enginecore.indexengine

import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.WorkConfig
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 索引进度辅助类，用于管理和计算所有资源的索引进度
 */
object IndexProgressHelper {

    /** 参与进度计算的资源最终结果比例之和 */
    private var totalRatio: Double = 1.0

    /** init 进度信息，key 资源名 */
    private val initProgresses = ConcurrentHashMap<String, ResourceIndexInfo>()

    /**
     * Vectorize progress entries keyed by resource name; the vectorize counterpart of
     * initProgresses.
     */
    private val vectorProgresses = ConcurrentHashMap<String, ResourceIndexInfo>()

    /**
     * Works still counted for each resource, by name; removing one lowers totalRatio through
     * computeTotalRatio.
     */
    private val resourceWorks = ConcurrentHashMap<String, MutableList<String>>()

    /** 进度信息数据类 */
    data class ResourceIndexInfo(
        val resource: String,
        val totalCount: Int,
        var completeCount: Int,
        var progress: Double
    )

    /**
     * Fetched once on first use, and the same map is returned by getAiSearchConfigs for the
     * object's lifetime.
     */
    private val aiSearchResources by lazy { loadAiSearchResources() }

    /** 需要分批查询的资源工作配置，key 资源名 */
    private val resourceWorkConfigs = ConcurrentHashMap<String, WorkConfig>()

    /** 关键词检索空数据资源 */
    private val keywordEmptyResources: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 向量空数据资源 */
    private val vectorEmptyResources: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * 从RUSManager获取aiSearchResource配置
     */
    private fun loadAiSearchResources(): Map<String, AIResourceConfig> {
        // 获取所有aiSearchResource配置
        return RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource
    }

    /**
     * Gates every progress write. It returns false whenever monitoring is off. Init work also
     * requires the resource to be internal, so external resources never record keyword progress.
     */
    @JvmStatic
    private fun isWorkRunning(resource: String, isVectorize: Boolean): Boolean {
        if (!WorkStatusMonitor.isMonitoring()) {
            return false
        }
        if (isVectorize) {
            return resourceWorks[resource]?.contains("vectorizeWork") == true
        }
        return (ConfigManager.getInstance().isInternalResource(resource) &&
                resourceWorks[resource]?.contains("initWork") == true)
    }

    /**
     * True while any resource is registered, even one whose work list has become empty.
     */
    @JvmStatic
    fun hasWorks(): Boolean {
        return resourceWorks.isNotEmpty()
    }

    /**
     * An internal resource splits its share 0.5/0.5 between init and vector work, while an
     * external resource puts it all on vector work; either way the weights sum to 1.
     */
    @JvmStatic
    private fun getInitWeight(resource: String): Float {
        return if (ConfigManager.getInstance().isInternalResource(resource)) {
            0.5F
        } else {
            0F
        }
    }

    @JvmStatic
    private fun getVectorWeight(resource: String): Float {
        return if (ConfigManager.getInstance().isInternalResource(resource)) {
            0.5F
        } else {
            1F
        }
    }

    /**
     * A resource missing from the AI search config gets 0.0, so its progress adds nothing to the
     * total.
     */
    @JvmStatic
    fun getFinalResultRatio(resource: String): Double {
        return getAiSearchConfigs()[resource]?.aiSearchFinalResultResourceRatio ?: 0.0
    }

    /**
     * Sums weight times ratio over the remaining works. Example: an internal resource with ratio
     * 0.4 and both works gives 0.2 + 0.2 = 0.4, matching what setValidResources adds; after
     * removeWork("initWork") it gives 0.2.
     */
    @JvmStatic
    private fun computeTotalRatio(): Double {
        var totalRatio = 0.0
        resourceWorks.forEach { (resource, works) ->
            works.forEach { work ->
                totalRatio += if (work == "initWork") {
                    getInitWeight(resource) * getFinalResultRatio(resource)
                } else {
                    getVectorWeight(resource) * getFinalResultRatio(resource)
                }
            }
        }
        return totalRatio
    }

    /**
     * 设置有效检索资源列表
     * @param list 资源名称列表
     */
    @JvmStatic
    fun setValidResources(list: List<String>) {
        // totalRatio is replaced, not added to, while entries for resources left off the list stay
        // in the maps.
        var ratio = 0.0
        list.forEach { resource ->
            // 获取对应的aiSearchResource配置
            val resourceConfig = getAiSearchConfigs()[resource]
            ratio += resourceConfig?.aiSearchFinalResultResourceRatio ?: 0.0
            val works = mutableListOf("vectorizeWork", "initWork")
            resourceWorks[resource] = works
            val workConfig = ConfigManager.getInstance().getWorkConfig(resource)
            // Only resources whose initIndexCount exceeds queryBatch are kept here;
            // setKeywordTotalCount treats these as batched.
            if (workConfig?.workCoreConfig != null && workConfig.initIndexCount > workConfig.queryBatch) {
                resourceWorkConfigs[resource] = workConfig
            }
        }
        totalRatio = ratio
        DmpLog.info(
            "IndexProgressHelper",
            "setValidResources $list totalRadio $ratio resourceWorkConfig ${resourceWorkConfigs.keys}"
        )
    }

    /**
     * 更新指定资源的init索引进度
     * @param resource 资源名称
     * @param completed 新完成的文档数量
     * @param isCompleted 是否已完成
     */
    @JvmStatic
    fun updateInitProgress(resource: String, completed: Int, isCompleted: Boolean) {
        // 仅在该资源的init工作进行中时更新
        if (!isWorkRunning(resource, false)) {
            return
        }

        // No entry exists until setKeywordTotalCount creates one, so earlier updates are dropped.
        val progressInfo = initProgresses[resource]
        progressInfo?.let {
            if (isCompleted) {
                progressInfo.completeCount = progressInfo.totalCount
            } else {
                // Clamped so completion never passes the total; with total 5, complete 4 and
                // completed 3, the result is 5.
                progressInfo.completeCount = min(progressInfo.totalCount, progressInfo.completeCount + completed)
            }
            // Example: 50 of 100 done, weight 0.5, ratio 0.4 gives 0.1.
            progressInfo.progress =
                progressInfo.completeCount.toDouble() / progressInfo.totalCount * getInitWeight(resource) * getFinalResultRatio(
                    resource
                )
        }
    }

    @JvmStatic
    fun setKeywordEmptyDataResource(resource: String) {
        DmpLog.info("IndexProgressHelper", "setKeywordEmptyDataResource resource = $resource")
        // Captured by the coroutine as the countdown; the loop body runs five times.
        var retry = 5
        keywordEmptyResources.add(resource)
        CoroutineScope(Dispatchers.IO).launch {
            while (retry-- > 0) {
                // Random wait of 1 to 4 seconds, so the placeholder total of 5 fills over roughly
                // 5 to 20 seconds.
                val waitTime = (Math.random() * 3000 + 1000).toLong()
                delay(waitTime)
                // Still passes the isWorkRunning gate, so ticks stop counting once the work is
                // removed or monitoring stops.
                updateInitProgress(resource, 1, false)
            }
            // Leaving the set is what lets isIdle return true again, just before the work is
            // reported successful.
            keywordEmptyResources.remove(resource)
            WorkStatusMonitor.updateWorkStatus(resource, "initWork", WorkStatusMonitor.WorkStatus.SUCCESS)
        }
    }

    /**
     * 设置指定资源的init索引总数量
     * @param resource 资源名称
     * @param total 总文档数量
     */
    @JvmStatic
    fun setKeywordTotalCount(resource: String, total: Int) {
        if (!isWorkRunning(resource, false)) {
            return
        }
        DmpLog.info("IndexProgressHelper", "setKeywordTotalCount resource=$resource count=$total")
        // An empty resource gets a placeholder total of 5 and simulated progress on the first
        // call. If an entry already exists, it jumps straight to complete.
        if (total == 0) {
            val progressInfo = initProgresses[resource]
            if (progressInfo == null) {
                initProgresses[resource] = ResourceIndexInfo(resource, 5, 0, 0.0)
                setKeywordEmptyDataResource(resource)
            } else {
                progressInfo.completeCount = progressInfo.totalCount
                progressInfo.progress = progressInfo.completeCount.toDouble() /
                        progressInfo.totalCount * getInitWeight(resource) * getFinalResultRatio(resource)
            }
            return
        }
        // A non-batched resource gets a fresh entry on every call, which resets any completion so
        // far.
        if (!resourceWorkConfigs.containsKey(resource)) {
            initProgresses[resource] = ResourceIndexInfo(resource, total, 0, 0.0)
            return
        }
        // A batched resource uses initIndexCount as its total unless the reported total is below
        // one batch. Example: with queryBatch 100 and initIndexCount 1000, a first total of 500
        // makes the total 1000, and a later total of 30 marks it complete.
        val initIndexCount = resourceWorkConfigs[resource]?.initIndexCount ?: return
        val queryBatch = resourceWorkConfigs[resource]?.queryBatch ?: return
        val progressInfo = initProgresses[resource]
        if (progressInfo == null) {
            initProgresses[resource] = ResourceIndexInfo(
                resource,
                if (total < queryBatch) total else initIndexCount,
                0,
                0.0
            )
        } else if (total < queryBatch) {
            progressInfo.completeCount = progressInfo.totalCount
            progressInfo.progress = progressInfo.completeCount.toDouble() / progressInfo.totalCount *
                    getInitWeight(resource) * getFinalResultRatio(resource)
        }
    }

    /**
     * 更新指定资源的向量化进度
     * @param resource 资源名称
     * @param completed 新完成的向量数量
     * @param isCompleted 是否已完成
     */
    @JvmStatic
    fun updateVectorProgress(resource: String, completed: Int, isCompleted: Boolean = false) {
        if (!isWorkRunning(resource, true)) {
            return
        }
        // Updates before setVectorTotalCount has created an entry are dropped.
        val progressInfo = vectorProgresses[resource]
        progressInfo?.let {
            if (isCompleted) {
                progressInfo.completeCount = progressInfo.totalCount
            } else {
                progressInfo.completeCount = min(progressInfo.totalCount, progressInfo.completeCount + completed)
            }
            // Uses the vector weight, which is 1 for external resources, so their whole ratio
            // rides on this entry.
            progressInfo.progress = progressInfo.completeCount.toDouble() /
                    progressInfo.totalCount * getVectorWeight(resource) * getFinalResultRatio(resource)
        }
    }

    /**
     * Same simulated five-tick progress as setKeywordEmptyDataResource, but for vector work.
     */
    @JvmStatic
    fun setVectorEmptyDataResource(resource: String) {
        DmpLog.info("IndexProgressHelper", "setVectorEmptyDataResource resource = $resource")
        var retry = 5
        vectorEmptyResources.add(resource)
        CoroutineScope(Dispatchers.IO).launch {
            while (retry-- > 0) {
                val waitTime = (Math.random() * 3000 + 1000).toLong()
                delay(waitTime)
                updateVectorProgress(resource, 1)
            }
            vectorEmptyResources.remove(resource)
            WorkStatusMonitor.updateWorkStatus(resource, "vectorizeWork", WorkStatusMonitor.WorkStatus.SUCCESS)
        }
    }

    /**
     * 设置指定资源的向量化总数量
     */
    @JvmStatic
    fun setVectorTotalCount(resource: String, total: Int) {
        if (!isWorkRunning(resource, true)) {
            return
        }
        DmpLog.info("IndexProgressHelper", "setVectorTotalCount resource=$resource count=$total")
        val progressInfo = vectorProgresses[resource]
        // A nonzero total always replaces the entry and resets completion. A zero total with an
        // existing entry leaves it unchanged, unlike the keyword path.
        if (total != 0) {
            vectorProgresses[resource] = ResourceIndexInfo(resource, total, 0, 0.0)
        } else if (progressInfo == null) {
            vectorProgresses[resource] = ResourceIndexInfo(resource, 5, 0, 0.0)
            setVectorEmptyDataResource(resource)
        }
    }

    /**
     * 获取所有资源的总进度
     * @return 总进度百分比(0-100)
     */
    @JvmStatic
    fun getTotalProgress(): Int {
        var initProgress = 0.0
        var vectorProgress = 0.0
        initProgresses.values.forEach {
            initProgress += it.progress
        }
        vectorProgresses.values.forEach {
            vectorProgress += it.progress
        }
        // Sums the weighted progress and scales it by totalRatio. Example: init 0.1 plus vector
        // 0.2 over totalRatio 0.4 gives 75. Math.round on a Double yields a Long, hence toInt.
        return Math.round((initProgress + vectorProgress) / totalRatio * 100).toInt()
    }

    /**
     * 重置所有进度为0
     */
    @JvmStatic
    fun clearAll() {
        // totalRatio is not touched here; it keeps its value until setValidResources or a removal
        // recomputes it.
        initProgresses.clear()
        vectorProgresses.clear()
        keywordEmptyResources.clear()
        vectorEmptyResources.clear()
        resourceWorks.clear()
        resourceWorkConfigs.clear()
    }

    /**
     * resourceWorkConfigs and the empty-resource sets keep their entries for this resource.
     */
    @JvmStatic
    fun removeResource(resource: String) {
        resourceWorks.remove(resource)
        initProgresses.remove(resource)
        vectorProgresses.remove(resource)
        totalRatio = computeTotalRatio()
        DmpLog.info("IndexProgressHelper", "removeResource resource = $resource totalRadio = $totalRatio")
    }

    /**
     * Any work name other than "initWork" clears the vector entry.
     */
    @JvmStatic
    fun removeWork(resource: String, workName: String) {
        resourceWorks[resource]?.remove(workName)
        if (workName == "initWork") {
            initProgresses.remove(resource)
        } else {
            vectorProgresses.remove(resource)
        }
        totalRatio = computeTotalRatio()
        DmpLog.info("IndexProgressHelper", "removeWork resource = $resource totalRadio = $totalRatio")
    }

    /**
     * True when no simulated-progress coroutine from the empty-data paths is still running.
     */
    @JvmStatic
    fun isIdle(): Boolean {
        return keywordEmptyResources.isEmpty() && vectorEmptyResources.isEmpty()
    }

    // 获取aiSearchResource中的资源及配置
    fun getAiSearchConfigs(): Map<String, AIResourceConfig> {
        // Returns the lazily loaded map, triggering the RUS load on the first call.
        return aiSearchResources
    }
}
