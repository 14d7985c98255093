/*
 * Turns the loose structuredRequestInfo map into a typed bill or collection request and builds a
 * composite search plugin for it. parseStructuredRequest runs first and returns null for anything
 * it does not recognise, so the caller can fall back to a plain plugin. buildStructuredPlugin then
 * takes the typed request together with a context that already holds a syntax request.
 */
package com.oplus.oss.server.search

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.searchplugin.CompositeSearchPlugin
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.BillResultMerger
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.CollectionResultMerger
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.CompositeSearchConfig
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.ExecutionPolicy

object StructuredRequestParser {
    @JvmStatic
    fun buildStructuredPlugin(
        searchContext: SearchContext,
        structuredRequest: StructuredRequest
    ): SearchPlugin {
        // The keyword comes from the mix request's query when a mix request is present, otherwise
        // from the syntax request keyword, otherwise it is empty.
        val keyword = searchContext.mixRequest?.query ?: searchContext.syntaxRequest.keyword ?: ""
        // topK is a non-null Int on the mix request, so pageSize is used only when there is no mix
        // request; an unset topK stays -1.
        val topK: Int =
            searchContext.mixRequest?.topK ?: searchContext.syntaxRequest.pageSize
        DmpLog.debug(
            "SQLStructuredRequestParser",
            "buildSearchPlugin index=${searchContext.syntaxRequest.index} keyword=${keyword} topK=${topK}"
        )
        // The when is exhaustive because StructuredRequest is sealed, so adding a subtype forces a
        // new branch here.
        return when (structuredRequest) {
            is BillStructuredRequest -> {
                val dslRequest = com.oplus.oss.enginecore.searchengine.syntax.SearchSyntaxBuilder.buildRequest(
                    structuredRequest, keyword, topK
                )
                // Bills run two tasks in parallel: a semantic search on the bills index with the
                // built DSL, and an AI search on the memory index without one. BillResultMerger
                // combines their results.
                val composite = CompositeSearchConfig(
                    listOf(
                        CompositeSearchConfig.TaskComponent.TaskConfig(
                            "SemanticSearchPlugin",
                            "com.oplus.aimemory#billsDonate_Bills", dslRequest
                        ), CompositeSearchConfig.TaskComponent.TaskConfig(
                            "AISearchPlugin",
                            "com.oplus.aimemory#donate_AIMemory", null
                        )
                    ), ExecutionPolicy.Parallel, resultMerger = BillResultMerger()
                )
                CompositeSearchPlugin(searchContext, composite)
            }

            is CollectionStructuredRequest -> {
                val dslRequest = com.oplus.oss.enginecore.searchengine.syntax.SearchSyntaxBuilder.buildRequest(
                    structuredRequest, keyword, topK * 5
                )
                val composite = CompositeSearchConfig(
                    listOf(
                        CompositeSearchConfig.TaskComponent.TaskConfig(
                            "SemanticSearchPlugin",
                            "com.oplus.aimemory#donate_AIMemory", dslRequest
                        )
                    ), ExecutionPolicy.Sequential, resultMerger = CollectionResultMerger()
                )
                // The collection DSL is also stored as the context's syntax state.
                searchContext.setSyntaxState(dslRequest)
                CompositeSearchPlugin(searchContext, composite)
            }
        }
    }

    @JvmStatic
    fun parseStructuredRequest(map: Map<String, Any>?): StructuredRequest? {
        if (map == null) return null
        val queryType = map["queryType"] as? String ?: return null
        if (queryType == "Bill") {
            // Bill details must arrive as a JSON string, not a nested object; any other type
            // yields null.
            val billJson = (map["billRequestDetails"] as? String) ?: return null
            val billStructuredRequest: BillStructuredRequest =
                GsonHelper.fromJson(
                    billJson, BillStructuredRequest::class.java
                )
            DmpLog.debug(
                "SQLStructuredRequestParser",
                "parsed request $billStructuredRequest"
            )
            // The outer queryType wins, so a differing inner value is replaced by "Bill" in a
            // copy.
            if (billStructuredRequest.queryType != queryType) {
                return billStructuredRequest.copy(queryType = queryType)
            }
            return billStructuredRequest
        } else if (queryType == "Collection") {
            val collectionName = map["collectionName"] as? String ?: return null
            return CollectionStructuredRequest(
                queryType, collectionName
            )
        }
        return null
    }
}
