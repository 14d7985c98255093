/*
 * Turns a structured search request plus free query text into a DslRequest, choosing its shape by
 * the request's runtime type. Bill requests get a hard AND filter built from time ranges,
 * transaction type and status, while collection requests get only a semantic block. In both cases
 * the caller's topK becomes the request limit. Time strings are read as local date-times in the
 * device's default zone and stored as epoch milliseconds.
 */
package com.oplus.oss.enginecore.searchengine.syntax

import com.oplus.oss.server.search.BillStructuredRequest
import com.oplus.oss.server.search.CollectionStructuredRequest
import com.oplus.oss.server.search.StructuredRequest
import java.time.LocalDateTime
import java.time.ZoneId

object SearchSyntaxBuilder {

    /**
     * Reads ISO local date-time text that carries no zone, places it in the system default zone
     * and returns epoch milliseconds. Malformed text throws DateTimeParseException out of the
     * builder.
     */
    @JvmStatic
    private fun parseEpochMillis(dateTime: String): Long =
        LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Any other request type, including null, yields null instead of a request.
     */
    @JvmStatic
    fun buildRequest(structured: StructuredRequest?, semantic: String?, topK: Int): DslRequest? =
        when {
            structured is BillStructuredRequest -> buildKeywordRequest(structured, semantic, topK)
            structured is CollectionStructuredRequest -> buildSemanticRequest(
                structured,
                semantic,
                topK
            )

            else -> null
        }

    /**
     * 账单检索：hard（时间区间、交易类型及默认 status=0 过滤）+ semantic(topK=200)。
     */
    @JvmStatic
    fun buildKeywordRequest(
        structured: BillStructuredRequest,
        semantic: String?,
        topK: Int,
    ): DslRequest {
        val children = mutableListOf<DslPredicate>()

        val starts = structured.startTime
        val ends = structured.endTime
        if (starts != null && ends != null) {
            // Start and end lists are paired by index: zip drops the extra entries of the longer
            // list, and pairs with a blank side are skipped.
            val pairs = starts.zip(ends).filter { (s, e) -> s.isNotBlank() && e.isNotBlank() }
            if (pairs.isNotEmpty()) {
                val orChildren =
                    pairs.map { (startStr, endStr) ->
                        val start = parseEpochMillis(startStr)
                        val end = parseEpochMillis(endStr)
                        // SqlWhereBuilder renders this as an inclusive transactionTimeCom BETWEEN
                        // ? AND ? on the two millisecond values.
                        DslFieldPredicate("transactionTime", DslCmpOp.BETWEEN, Int64Range(start, end))
                    }
                // A single range is added directly. Several ranges are combined with OR so that a
                // bill matches if its time falls in any of them; for example, two pairs give
                // OR(BETWEEN r1, BETWEEN r2).
                children += if (orChildren.size == 1) {
                    orChildren.first()
                } else {
                    DslBoolPredicate(DslBoolOp.OR, orChildren)
                }
            }
        }

        // -1 不过滤；0 为收入，1 为支出
        when (structured.transactionType) {
            -1L -> {}
            // Any value other than -1, 0 or 1 matches no branch, so no type filter is added.
            0L -> children += DslFieldPredicate(
                "transactionType",
                DslCmpOp.EQ,
                DslLiteral.StrLiteral("income")
            )

            1L -> children += DslFieldPredicate(
                "transactionType",
                DslCmpOp.EQ,
                DslLiteral.StrLiteral("expenses")
            )
        }

        // The status = 0 filter is appended in every case, after the time and type filters.
        children += DslFieldPredicate("status", DslCmpOp.EQ, DslLiteral.Int64Literal(0))

        val hard =
            if (children.isNotEmpty()) DslHardBlock(DslBoolPredicate(DslBoolOp.AND, children)) else null
        // The semantic block always asks for 200 candidates whatever topK is, while topK is passed
        // on as the limit.
        return DslRequest(
            hard = hard,
            soft = null,
            semantic = DslSemanticBlock(queryText = semantic ?: "", topK = 200),
            limit = topK,
            structuredRequest = structured
        )
    }

    /**
     * AI 检索：仅 semantic（hard 为空谓词，scorer 为空，status 不应用）。
     */
    @JvmStatic
    fun buildSemanticRequest(
        structured: CollectionStructuredRequest,
        semantic: String?,
        topK: Int,
    ): DslRequest {
        // The hard block wraps a default-constructed DslBoolPredicate. If that predicate holds no
        // children, SqlWhereBuilder renders it as the always-true "1". The semantic block keeps
        // its default topK.
        return DslRequest(
            hard = DslHardBlock(DslBoolPredicate()),
            soft = null,
            semantic = DslSemanticBlock(queryText = semantic ?: ""),
            limit = topK,
            structuredRequest = structured
        )
    }
}
