/*
 * Rule-based recall for a single AI memory index. recall passes to recallAiMemory only a context
 * whose index name matches that index. recallAiMemory turns the keyword into labels and builds one
 * LIKE clause on labelsCom per label, joined with OR. It then queries the metadata through
 * DatabaseManager and gives every hit the same score. buildFinalSql only renders the query text
 * for debug logs.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.utils.Pc5aScenicResolver
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * 基于规则的 AI 记忆召回：按关键词解析出的标签做模糊匹配，命中结果给固定分数。
 */
class CollectionCustomRuleRecallStrategy : BaseRecallStrategy() {
    fun recallAiMemory(searchContext: SearchContext): ResultList? {
        val syntaxRequest = searchContext.syntaxRequest
        // The keyword on the request wins and the inherited keyword property is the fallback;
        // blank input returns null.
        val keyWord = syntaxRequest.keyword ?: keyword
        if (keyWord.isNullOrBlank()) {
            DmpLog.report(TAG, "aiMemoryRuleRecall. keyword is null.")
            return null
        }
        val pc5aLabels = Pc5aScenicResolver.resolveScenicLabelsFromKeyword(keyWord)
        if (pc5aLabels.isEmpty()) {
            DmpLog.report(TAG, "aiMemoryRuleRecall. pc5aLabels is null.")
            return null
        }
        DmpLog.debug(TAG, "createAIMemorySelection pc5aLabels=${pc5aLabels.size}, names=[${pc5aLabels.joinToString(",")}]")
        val selections = pc5aLabels.takeIf { it.isNotEmpty() }
                ?.joinToString(" OR ", "(", ")") { "(labelsCom LIKE ?)" }
        val parameters = ArrayList<String>()
        pc5aLabels.forEach { parameters += arrayOf<String>("%$it%") }
        val sql = "valid = 1 AND $selections"
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "aiMemoryRuleRecall finalSql: ${buildFinalSql(sql, parameters.toTypedArray())}")
        }
        val searchResultSet = DatabaseManager.getInstance().queryMetaWithOrder(syntaxRequest.indexID, true, null, selections, parameters.toTypedArray())
        val resultList = generateResultList(searchResultSet)
        resultList?.let {
            it.sourceType = 0
            // True when docIDs is null or empty; such a list is returned without scores.
            if (it.docIDs?.isEmpty() != false) {
                return it
            }
            it.withScores(defaultScores(it.docIDs))
        }
        return resultList
    }

    /**
     * Gives every id DEFAULT_SCORE, so three ids yield [5.0, 5.0, 5.0].
     */
    fun defaultScores(ids: IntArray): DoubleArray {
        var scores = DoubleArray(ids.size)
        for (i in ids.indices) {
            scores[i] = DEFAULT_SCORE
        }
        return scores
    }

    /**
     * 构建最终 SQL（用于调试输出）
     * @param selection SQL 语句（带 `?` 占位符）
     * @param selectionArgs 查询参数
     */
    fun buildFinalSql(selection: String, selectionArgs: Array<String>): String {
        var index = 0
        // Replaces each ? from left to right with the next argument in single quotes, doubling
        // inner quotes. Placeholders beyond the arguments stay as ?. Example: x LIKE ? with %it's%
        // becomes x LIKE '%it''s%'.
        val finalWhere = selection.replace("\\?".toRegex()) { _ ->
            if (index < selectionArgs.size) {
                "'${selectionArgs[index++].replace("'", "''")}'"
            } else
                "?"
        }
        return "SELECT docID FROM metainfo WHERE $finalWhere"
    }


    /**
     * A null context or any other index returns null.
     */
    override fun recall(searchContext: SearchContext?): ResultList? {
        DmpLog.debug(TAG, "recall. ${searchContext?.syntaxRequest?.index}")
        val indexName = searchContext?.syntaxRequest?.index
        return if (searchContext != null
            && "com.oplus.aimemory#donate_AIMemory" == indexName
        ) {
            recallAiMemory(searchContext)
        } else null
    }

    companion object {
        private const val TAG = "CollectionCustomRuleRecallStrategy"
        private const val DEFAULT_SCORE = 5.0
    }
}
