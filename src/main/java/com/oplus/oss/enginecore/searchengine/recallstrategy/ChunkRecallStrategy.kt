/*
 * Inverted recall over chunks. prepareQueryTerms parses the request with AISearchQueryParser
 * against the index's search-field JSON and stores the expression and terms. It then parses the
 * expression and maps each term's field to a field id from the chunk config. recall next builds a
 * BM25 scorer over those terms and has the binary merge-tree maker build the tree whose result is
 * the ResultList. Finally it attaches a final score for every returned doc id.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.mergeengine.BinaryMergeTreeMaker
import com.oplus.oss.enginecore.searchengine.scorer.BM25Scorer
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchQueryParser
import org.json.JSONException

class ChunkRecallStrategy : AbstractInvRecallStrategy() {
    init {
        // Created at construction, so maker is set whenever recall runs.
        maker = BinaryMergeTreeMaker(this, false)
    }

    @Throws(JSONException::class)
    fun prepareQueryTerms(context: SearchContext) {
        val index = context.syntaxRequest.index!!
        val searchFieldJson = SearchFieldsJsonBuilder.buildSearchFieldsJson(index)
        val queryResult = AISearchQueryParser.parseQuery(context, searchFieldJson)
        expression = queryResult?.expression
        terms = queryResult?.terms
        // The return value is ignored, but an out-of-range term id still throws here.
        parseExpression()

        // 按 chunk 配置设置每个 term 的字段 ID
        val config = ConfigManager.getInstance().getChunkconfig(index)

        if ((config != null) && (terms != null)) {
            for (term in terms!!) {
                val filed = term.field
                // When a chunk config exists, each term needs a non-null field, otherwise the !!
                // throws.
                term.fieldID = config.getSearchOnField((filed)!!).toInt()
            }
        }
    }

    @Throws(JSONException::class)
    override fun recall(searchContext: SearchContext): ResultList? {
        prepareQueryTerms(searchContext)
        if (!this.isTermAndExpressionValid(searchContext)) {
            DmpLog.error("ChunkRecallStrategy", "express or terms is invalid")
        }

        scorer = BM25Scorer(terms)
        val tree = maker?.build(searchContext, scorer)
        if (tree == null) {
            DmpLog.error("ChunkRecallStrategy", "expression [$expression]create merge tree is null.")
            return null
        }
        val resultList = tree.getResult()
        resultList?.setRecallType(type)

        if (resultList != null && scorer != null) {
            var i = 0
            // Scores are filled in the iteration order of the result list, so score i belongs to
            // the i-th doc id.
            val scores = DoubleArray(resultList.length)
            for (docId in resultList) {
                scores[i++] = scorer!!.scoreFinal(docId)
            }
            resultList.setScores(scores)
        }

        resultList?.sourceType = 3
        return resultList
    }

}
