/*
 * Condenses one LLM recall answer into an LLMRecallEvent and reports it. The resource and docID
 * arrays are walked in parallel to count distinct IDs per resource and to gather the IDs of the
 * memory resource for queryMemoryIds. Timings are reported as first-package time, remaining
 * streaming time and reranker duration.
 */
package com.oplus.oss.common.eventtrack

import com.oplus.oss.common.ai.data.DataV2
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager

internal suspend fun llmRecallEventTrace(
    answer: DataV2,
    firstPackageDuration: Long,
    finishedDuration: Long,
    llmRecallFinishedTime: Long,
    aiAskDurationTime: Long,
    isBillScene: Boolean
) {
    // Maps each resource name to its distinct docIDs, so a repeated pair is counted once; the
    // second map keeps only the memory resource's entry.
    val resourceMap = mutableMapOf<String, MutableSet<String>>()
    val resourceResourceMap = mutableMapOf<String, MutableSet<String>>()

    // 统计 resource 和 docID 的数组
    val statisticsResult = answer.resource?.let { resources ->
        answer.docID?.let { docIdArray ->
            if (resources.isNotEmpty() && docIdArray.isNotEmpty() && resources.size == docIdArray.size) {
                val resultBuilder = StringBuilder()
                val memoryResourceName = AIAskEvent.resolveLlmDataType()
                for (i in resources.indices) {
                    val resource = resources[i]
                    val docID = docIdArray[i]
                    if (resource == memoryResourceName) {
                        resourceResourceMap.computeIfAbsent(resource) { mutableSetOf() }.add(docID)
                    }
                    resourceMap.computeIfAbsent(resource) { mutableSetOf() }.add(docID)
                }

                // 转为 {resource: size} 格式
                for ((k, v) in resourceMap) {
                    // Example: resources [a, b, a] with docIDs [1, 2, 3] give "{a: 2}, {b: 1}", in
                    // first-seen order of the resources.
                    if (resultBuilder.isNotEmpty()) resultBuilder.append(", ")
                    resultBuilder.append("{").append(k).append(": ").append(v.size).append("}")
                }

                val memoryQuery =
                    ConfigManager.getInstance().getResourceId("com.oplus.aimemory#donate_AIMemory")
                val docIdList = resourceResourceMap[memoryResourceName]
                val query = docIdList?.let {
                    queryMemoryIds(
                        memoryQuery,
                        it.toMutableList(),
                    )
                }
                // With no memory docIDs, query is null and this yields the string "null", not an
                // empty string.
                val resultMemory = query.toString()
                Pair(resultBuilder.toString(), resultMemory)
            } else {
                // Empty or length-mismatched arrays leave both summaries empty, as do missing
                // ones.
                Pair("", "")
            }
        } ?: Pair("", "")
    } ?: Pair("", "")
    val resource = statisticsResult.first
    val resourceMemory = statisticsResult.second

    // firstSlice
    val firstPackage = firstPackageDuration.toIntOrDefault()
    // 从第二个切片到最后一个切片的时间 : 结束首包 -  开始首包
    val lastPackage = finishedDuration.toIntOrDefault() - firstPackage

    // A missing stats or reranker entry is recorded as -1.
    val rerankerTime = answer.stats?.reranker?.duration ?: -1

    // Null requestID and queryIntent become empty strings; absent outputText, docID or probeResult
    // count as 0.
    val llmRecallEvent = AIAskEvent.LLMRecallEvent(
        answer.requestID ?: "",
        "[$firstPackage, $lastPackage, $rerankerTime]",
        answer.outputText?.length ?: 0,
        answer.docID?.size ?: 0,
        answer.probeResult?.size ?: 0,
        answer.code,
        answer.queryIntent ?: "",
        resource,
        resourceMemory,
        llmRecallFinishedTime.toString(),
        aiAskDurationTime.toString(),
        isBillScene
    )

    DmpLog.debug("AIAskEvent", "TraceEventTest LlmRecallEvent $llmRecallEvent")
    AIAskEvent.reportEvent(llmRecallEvent)
}
