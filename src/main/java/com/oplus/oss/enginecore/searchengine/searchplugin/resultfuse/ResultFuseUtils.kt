/*
 * Scores and splits result lists for the fusers: a result's score is the largest of its weights, a
 * list is split into a kept part and a lower part, and duplicate hits can be merged. splitByScore
 * is the public entry and picks a fixed threshold or a knee point by list size. Both splits keep
 * the input order within each part.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.kneelocator.ThresholdKneeLocator

object ResultFuseUtils {

    /**
     * 获取一组数据最大值。
     *
     * @return 最大值，无分数时为 0。
     */
    @JvmStatic
    fun CombineDocInfo.maxScore(): Double {
        return getWeights()?.max() ?: 0.0
    }

    /**
     * 仅保留分数最大的(相同的docId的)结果
     *
     * @return 当前结果，分数取与 [docInfo] 相比较大的值
     */
    @JvmStatic
    fun CombineDocInfo.keepHigherScore(docInfo: CombineDocInfo): CombineDocInfo {
        // Ties keep this result's own weights, and only a strictly higher score from docInfo
        // replaces them.
        if (maxScore() < docInfo.maxScore()) {
            withWeights(docInfo.getWeights())
        }

        return this
    }

    /**
     * 根据膝盖拐点分数过滤搜索结果 (Kneed前+Kneed后)
     * @return 左侧为 Kneed前, 右侧为 Kneed后
     */
    @JvmStatic
    private fun splitByKnee(
        docList: List<CombineDocInfo>,
        sensitivity: Double = 0.2,
        tolerance: Double = 0.1
    ): Pair<List<CombineDocInfo>, List<CombineDocInfo>> {
        // Zero or one result is returned as all kept, because there is no knee to locate.
        if (docList.size <= 1) {
            return Pair(docList, emptyList())
        }

        val scores = docList.map { it.maxScore() }
        val sortedScores = scores.sortedDescending()
        val knee = ThresholdKneeLocator(
            sensitivity, tolerance
        ).valueAtKnee(sortedScores)

        val valuableDocs = mutableListOf<CombineDocInfo>()
        val valuelessDocs = mutableListOf<CombineDocInfo>()
        docList.forEach { docInfo ->
            if (docInfo.maxScore() >= knee) {
                valuableDocs.add(docInfo)
            } else {
                valuelessDocs.add(docInfo)
            }
        }

        return Pair(valuableDocs, valuelessDocs)
    }

    /**
     * 根据分数过滤搜索结果，分数最大值大于阈值的结果为 Valid, 其它为 Invalid
     *
     * @param docInfoList 文档级 向量搜索结果
     * @return Pair(第一项: valid, 第二项: invalid)
     */
    @JvmStatic
    private fun splitByThreshold(
        docInfoList: List<CombineDocInfo>
    ): Pair<List<CombineDocInfo>, List<CombineDocInfo>> {
        if (docInfoList.isEmpty()) {
            return Pair(docInfoList, emptyList())
        }

        val validDocInfo = mutableListOf<CombineDocInfo>()
        val invalidDocInfo = mutableListOf<CombineDocInfo>()

        val thresholdScore = 0.35
        docInfoList.forEach { docInfo ->
            val maxScore = docInfo.maxScore()
            // The test is strictly greater, so a score of 0.35 is invalid and 0.36 is valid, and a
            // result with no weights scores 0 and is invalid.
            if (maxScore > thresholdScore) {
                validDocInfo.add(docInfo)
            } else {
                invalidDocInfo.add(docInfo)
            }
        }

        return Pair(validDocInfo, invalidDocInfo)
    }

    /**
     * 按分数切分点将搜索结果进行切分
     */
    @JvmStatic
    fun List<CombineDocInfo>.splitByScore(): Pair<List<CombineDocInfo>, List<CombineDocInfo>> {
        // Five or fewer results use the fixed threshold and six or more use the knee, so a list of
        // 6 goes through splitByKnee.
        return if (size <= 5)
            splitByThreshold(this)
        else
            splitByKnee(this)
    }

    /**
     * Merges the detail of a duplicate hit into [target]: the names of the recalls that found it.
     */
    @JvmStatic
    fun mergeDetail(target: CombineDocInfo, duplicate: CombineDocInfo) {
        // Takes the union of both comma-separated name lists without repeats, so "a,b" and "b,c"
        // give "a,b,c", and if both are null the result stays null.
        target.recallTypeStr = listOfNotNull(target.recallTypeStr, duplicate.recallTypeStr)
            .flatMap { it.split(",") }.distinct().joinToString(",").ifEmpty { null }
    }
}
