/*
 * Keeps a click weight for each resource, stored as JSON in DmpSettings, and uses it to order
 * resources and draw query candidates. On first access the stored weights are loaded; if none
 * exist, each supported resource is seeded at zero, and the configured priorities are filled in
 * either way. adjustWeights raises clicked resources up to the configured maximum and, once any
 * clicked resource sits at that maximum, lowers the others. sortByWeight orders resources by
 * weight and then priority, and pollResources draws candidates round-robin in that order.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.oss.RecommendQueryConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor
import java.util.PriorityQueue
import kotlin.math.min

object ResourceWeightConfig {

    private const val TAG = "ResourceWeightConfig"
    private const val KEY_RESOURCE_WEIGHT_CONFIG = "DmpResourceWeightConfig"

    // 资源名 -> 点击权重
    private var resourceWeights = mutableMapOf<String, Int>()
    /**
     * Read once when the object initialises; it supplies maxPriorityScore and each resource's
     * priority.
     */
    private val recommendQueryConfig: RecommendQueryConfig =
        RUSManager.getInstance().getRUSConfig().getAISearchConfig().getRecommendQueryConfig()
    // 资源名 -> 配置中的优先级，权重相同时用于排序，未配置时为 0
    val resourcePriorities = mutableMapOf<String, Int>()

    // 权重持久化结构
    @Keep
    data class ResourcesWeights(
            @SerializedName("resources")
            val resources: List<String>,
            @SerializedName("weights")
            val weights: List<Int>,
    )

    /**
     * Runs before any method is used, so every resource known at that point has a weight.
     */
    init {
        val weightsJson = DmpSettings.getString(KEY_RESOURCE_WEIGHT_CONFIG, null)
        DmpLog.debug(TAG, "init $weightsJson")
        if (weightsJson == null) {
            initDefaultWeights()
        } else {
            loadWeights(weightsJson)
        }
    }

    // 轮询各资源的队列，每轮每个资源最多取 1 个，直到取够 remainNeed 个或一整轮都取不到为止
    fun pollResources(resources: List<String>, realRes2Queue: Map<String, PriorityQueue<QueryGenerateWork.QueryCandidate>>,
                      remainNeed: Int): List<QueryGenerateWork.QueryCandidate> {
        val pollPerLoop = 1 //每个资源每轮最多取 1 个
        val finalRes = mutableListOf<QueryGenerateWork.QueryCandidate>()
        var remain = remainNeed
        val resourceAmount = resources.size

        // Example: A's queue holds 3 and B's holds 1, with remainNeed 4. Round one takes A then B,
        // round two takes A only, and round three takes A and reaches zero, giving A, B, A, A.
        // With remainNeed 5, round four gets nothing and the loop stops at 4.
        next@ while (remain > 0) {
            var got = 0
            for (i in 0 until resourceAmount) {
                var realPoll = resources[i]
                // Every listed resource must have a queue in the map, or the !! throws.
                val queue = realRes2Queue[realPoll]!!
                var want = min(pollPerLoop, remain)
                // want is 1 at most, and less only when the need is met or the queue is empty.
                want = min(want, queue.size)

                // 只输出 want 个
                if (want == 0) {
                    continue
                }

                var polled = 0
                while (polled < want && !queue.isEmpty()) {
                    val candidate = queue.poll()
                    // A null poll is not counted, so only real candidates reduce the need.
                    if (candidate != null) {
                        finalRes.add(candidate)
                        polled++
                    }
                }

                // 当前资源未取到，继续下一个资源
                if (polled == 0) {
                    continue
                }

                remain -= polled
                got += polled
                if (remain <= 0) {
                    break@next
                }
            }
            // 一整轮都没有取到，说明队列均已取空
            if (got == 0) {
                break@next
            }
        }

        return finalRes
    }

    // 按权重降序比较
    private class PriorityComparator() : java.util.Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            // A resource with no weight counts as 0; comparing o2 against o1 puts higher weights
            // first.
            return (resourceWeights[o2] ?: 0).compareTo(resourceWeights[o1] ?: 0)
        }
    }

    // 权重相同时按优先级降序比较
    private class FallbackWeightComparator(private val comparator: Comparator<String>) : java.util.Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            val comp = comparator.compare(o1, o2)
            if (comp != 0) {
                return comp
            }
            // compareValues ranks null below any number, so a resource with no priority entry goes
            // after one that has an entry.
            return compareValues(resourcePriorities[o2], resourcePriorities[o1])
        }
    }

    // 根据权重大小进行降序排列
    @Synchronized
    fun sortByWeight(resources: List<String>): List<String> {
        // Returns a new list. The sort is stable, so resources with equal weight and priority keep
        // their input order.
        return resources.sortedWith(FallbackWeightComparator(PriorityComparator()))
    }

    // 调整权重
    @Synchronized
    fun adjustWeights(resources: HashSet<String>) {
        // Example with a maximum of 3 and weights A=3, B=1, C=2, where A and B were clicked: A
        // stays at 3 and is noted, B becomes 2, and because A is at the limit C drops to 1.
        val maxWeight = recommendQueryConfig.maxPriorityScore
        var changed = false
        val promoteResources = mutableListOf<String>()
        for (res in resources) {
            // A clicked resource with no weight entry is ignored.
            val curWeight = resourceWeights[res] ?: continue
            if (curWeight >= maxWeight) {
                // 已达上限的资源不再增加
                promoteResources.add(res)
                continue
            }
            changed = true
            resourceWeights[res] = (curWeight + 1).coerceAtMost(maxWeight)
        }

        // 有资源已达上限时，将其他资源权重减 1，最低为 0
        if (promoteResources.isNotEmpty()) {
            for ((res, weight) in resourceWeights) {
                // Only resources outside the clicked set are lowered, and never below 0.
                if (!resources.contains(res) && weight > 0) {
                    changed = true
                    resourceWeights[res] = weight - 1
                }
            }
        }
        // Storage is written only when some weight actually changed.
        if (!changed) {
            return
        }
        saveWeights()
    }

    fun saveWeights() {
        if (resourceWeights.isNullOrEmpty()) {
            return
        }
        // 持久化权重
        val resourceWeightsObj = ResourcesWeights(resourceWeights.keys.toList(), resourceWeights.values.toList())

        GsonHelper.toJson(resourceWeightsObj)?.also {
            DmpLog.info(TAG, "save $it")
            DmpSettings.setString(KEY_RESOURCE_WEIGHT_CONFIG, it)
        }
    }

    fun initDefaultWeights() {
        val resources = TextExtractor.getSupportedResources()

        for (res in resources) {
            resourceWeights[res] = 0
            // A resource with no extract config gets priority 0.
            resourcePriorities[res] = recommendQueryConfig.getTextExtractConfig(res)?.priority ?: 0
        }

        saveWeights()
    }

    fun loadWeights(weightsJson: String) {
        val resourceWeightsObj = GsonHelper.fromJson(weightsJson, ResourcesWeights::class.java)
        // Unparsable JSON, lists of different lengths or empty weights all fall back to defaults,
        // and the defaults are saved over the stored value.
        if (resourceWeightsObj == null || resourceWeightsObj.resources.size != resourceWeightsObj.weights.size || resourceWeightsObj.weights.isEmpty()) {
            initDefaultWeights()
            return
        }
        // Only resources present in the stored JSON get entries, each paired with its weight by
        // index.
        for ((idx, res) in resourceWeightsObj.resources.withIndex()) {
            resourceWeights[res] = resourceWeightsObj.weights[idx]
            resourcePriorities[res] = recommendQueryConfig.getTextExtractConfig(res)?.priority ?: 0
        }
    }
}
