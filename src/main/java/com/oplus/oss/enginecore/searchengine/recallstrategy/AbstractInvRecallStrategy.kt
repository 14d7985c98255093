/*
 * Holds the per-request state that inverted-index recall strategies share: the query terms, the
 * raw boolean expression, its parsed form, a scorer and a merge-tree builder. These are mutable
 * fields that a subclass fills in. A subclass sets terms and expression, then calls
 * parseExpression to parse them and to check that every term id points into terms. It then calls
 * isTermAndExpressionValid to apply the length and count limits before it builds a merge tree with
 * maker. transToQueryTermInfo turns a request term into a QueryTermInfo.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.expression.ExpressionAnalyzer
import com.oplus.oss.enginecore.searchengine.expression.NearSymbol
import com.oplus.oss.enginecore.searchengine.expression.ParsedExpression
import com.oplus.oss.enginecore.searchengine.expression.TermOperand
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTree
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTreeBuilder
import com.oplus.oss.enginecore.searchengine.scorer.Scorer
import com.search.queryparser.textparser.QueryTermInfo

import java.util.Locale

abstract class AbstractInvRecallStrategy : BaseRecallStrategy() {
    /**
     * Term ids in the parsed expression are positions in this list, so its size sets the ids that
     * checkAnalyzedExpression accepts.
     */
    var terms: List<QueryTermInfo>? = null
    var expression: String? = null
    /**
     * Overwritten by every parseExpression call that reaches the parser, and left null when
     * parsing fails.
     */
    var analyzedExpression: ParsedExpression? = null
    var scorer: Scorer? = null
    var mergeTree: MergeTree<*>? = null
    var maker: MergeTreeBuilder? = null

    /**
     * Returns false when terms or expression is null or empty. Otherwise it applies the limits,
     * except for the recorder and note indexes, which pass unchecked. Example: a 600-character
     * expression passes for index settings (limit 800) but fails for other indexes outside the
     * export region (limit 400).
     */
    fun isTermAndExpressionValid(searchContext: SearchContext): Boolean {
        if (terms == null || terms!!.isEmpty() || expression == null || expression!!.isEmpty()) {
            return false
        }

        val index = searchContext.syntaxRequest.index
        val region = OSSConfig.getInstance().region

        // settings 索引或 export 区域放宽长度与数量限制
        val annotationOverLimit = "settings" == index || "export" == region
        var expressionOverLen = 400
        var termOverSize = 50
        if (annotationOverLimit) {
            expressionOverLen = 800
            termOverSize = 100
        }

        // 录音和笔记索引不做长度与数量检查
        if (("recorder" == index)
            || index!!.startsWith("com.coloros.note")
            || index.startsWith("com.oneplus.note")
        ) {
            return true
        }

        DmpLog.debug("AbstractInvRecallStrategy", "check expression length , index = $index")
        // 检查 expression 长度
        if (expression!!.length > expressionOverLen) {
            DmpLog.error("AbstractInvRecallStrategy", "expression length not legal")
            return false
        }

        // 检查 terms 数量
        if (terms!!.size > termOverSize) {
            DmpLog.error("AbstractInvRecallStrategy", "terms size[" + terms!!.size + "] over max term list size")
            return false
        }

        return true
    }

    /**
     * Returns false for a missing expression or a parser failure, and true after validation. An
     * out-of-range term id does not return false but throws from checkAnalyzedExpression.
     */
    fun parseExpression(): Boolean {
        if (expression == null || expression!!.isEmpty()) {
            return false
        }

        val result = ExpressionAnalyzer.parse(expression!!, terms)
        analyzedExpression = result
        if (result == null) {
            DmpLog.error("AbstractInvRecallStrategy", "parse expression[$expression] fail")
            return false
        }

        // 检查转换后的表达式合法性，比如termId可能超出范围
        checkAnalyzedExpression(result)

        return true
    }

    /**
     * Scans the parsed tokens and requires each TermOperand id and each id of a NearSymbol to lie
     * in 0..terms.size-1. Example: with three terms, ids 0 to 2 pass, while id 3 is logged and
     * throws IllegalRequestArgumentException.
     */
    private fun checkAnalyzedExpression(parsedExpression: ParsedExpression) {
        val expressionElements = parsedExpression.tokens
        // Needs terms to be non-null; with an empty list this is -1, so any term operand is
        // rejected.
        val maxTermId = terms!!.size - 1

        for (element in expressionElements) {
            if (element is TermOperand) {
                if (element.termId < 0 || element.termId > maxTermId) {
                    val log = String.format(
                        Locale.getDefault(),
                        "input term id[%d] not legal, expression[%s]",
                        element.termId,
                        parsedExpression.expression
                    )
                    DmpLog.error("AbstractInvRecallStrategy", log)
                    throw IllegalRequestArgumentException(log, 8)
                }
            } else if (element is NearSymbol) {
                val termsId = element.termIDs
                for (id in termsId) {
                    if (id < 0 || id > maxTermId) {
                        val log = String.format(
                            "input near operand [%s] not legal, expression[%s]",
                            element,
                            parsedExpression.expression
                        )
                        DmpLog.error("AbstractInvRecallStrategy", log)
                        throw IllegalRequestArgumentException(log, 8)
                    }
                }
            }
        }

        DmpLog.info(
            "AbstractInvRecallStrategy", "expression [" + parsedExpression.expression
                    + "] parsed to reverse polish expression ["
                    + parsedExpression + "]"
        )
    }

    /**
     * Copies the request term field by field, widening wordWeight and boost to Double, and always
     * sets the match type to precise.
     */
    fun transToQueryTermInfo(term: DefaultRecallStrategy.Params.Term): QueryTermInfo {
        val queryTermInfo = QueryTermInfo()
        queryTermInfo.setWord(term.word)
        queryTermInfo.setIsSynTerm(term.synonym)
        queryTermInfo.setTermWeight(term.wordWeight.toDouble())
        queryTermInfo.setFreq(term.freq)
        queryTermInfo.setIsRewriteQuery(term.isRewriteQuery)
        queryTermInfo.setField(term.field)
        queryTermInfo.setBoost(term.boost.toDouble())
        queryTermInfo.setMatchType("precise")
        return queryTermInfo
    }
}
