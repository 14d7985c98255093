/*
 * Turns the "request" JSON from a query Bundle into a SearchContext ready for searching. parse
 * picks one of two paths by whether queryType is present. The generated path lets
 * SearchRequestBuilder and SearchProxy build the context. The manual path builds a SyntaxRequest
 * by hand and takes its plugin from SearchPluginFactory. Both paths store the parsed
 * MixSearchRequest on the context before building a plugin, because plugin building reads it back,
 * and parse finally stamps the calling package on the result.
 */
package com.oplus.oss.server.search

import android.os.Bundle
import android.text.TextUtils
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.InstanceCache
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.SearchProxy
import com.oplus.oss.enginecore.searchengine.aisearch.generator.SearchRequestBuilder
import com.oplus.oss.enginecore.searchengine.checker.AlwaysAvailableChecker
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchPlugin
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest
import org.json.JSONException
import org.json.JSONObject

class MixRequestParser constructor(val callingPackage: String) : RequestParser {

    fun addLabelStrategy(searchContext: SearchContext) {
        // A context without a mix request is only reported, not rejected.
        if (searchContext.mixRequest == null) {
            DmpLog.report(TAG, "addLabelStrategy searchContext is null")
            return
        }
        val index = searchContext.mixRequest?.index
        if (index == "com.oplus.aimemory#donate_AIMemory") {
            // no label strategy is added for this index
        }
    }

    @Throws(JSONException::class)
    override fun parse(queryArgs: Bundle): SearchContext {
        val mixRequestRawString = queryArgs.getString("request");
        val queryType = queryArgs.getString("queryType")

        // A missing or empty request string is rejected with error code 2 before any parsing.
        if (TextUtils.isEmpty(mixRequestRawString)) {
            throw IllegalRequestArgumentException(
                "for the request which key = [request] in queryArgs is an empty string",
                2
            )
        }
        val context: SearchContext
        // A null, empty or whitespace-only queryType selects the manual syntax path; any other
        // value selects the generated path.
        if (queryType == null || queryType.isBlank()) {
            // manual API
            context = parseSyntaxRequest(mixRequestRawString ?: "")
        } else {
            /// generated API
            context = parseGeneratedRequest(mixRequestRawString ?: "")
        }

        // Both source name and calling app are set to the package given at construction, replacing
        // whatever the chosen path produced.
        context.let {
            it.sourceName = callingPackage
            it.callingApp = callingPackage
        }

        return context
    }

    @Throws(JSONException::class)
    fun parseGeneratedRequest(mixRequestRawString: String): SearchContext {

        // The generated path deserializes with the longOrDouble Gson variant, while the manual
        // path uses the default helper.
        val mixRequest = GsonHelper.longOrDoubleGson.fromJson<MixSearchRequest>(
            mixRequestRawString, MixSearchRequest::class.java
        )
        if (mixRequest == null) {
            throw IllegalRequestArgumentException(
                (String.format(
                    "cant parse request json to mixSearch request, request = %s",
                    mixRequest
                )),
                2
            )
        }
        DmpLog.debug(TAG, "processRequest:$mixRequestRawString")
        // The builder returns a Bundle whose "request" and "searchType" entries feed
        // SearchProxy.createContext, each defaulting to empty when absent, along with the version
        // parsed from the same Bundle.
        val requestBuilder = SearchRequestBuilder
                                    .buildRequest(mixRequest.index, mixRequest.query, true, null)
        val bundleRequest = requestBuilder.getString("request")
        val bundleSearchType = requestBuilder.getString("searchType")

        val searchContext = SearchProxy.createContext(
            bundleSearchType ?: "", bundleRequest ?: "", SearchProxy.parseVersion(requestBuilder)
        )
        // 将mixRequest 存在searchcontext中
        searchContext.setMixRequest(mixRequest)
        // The mix request must be set first, because buildSearchPlugin dereferences it with !! and
        // reads its structured request info.
        searchContext.setSearchPlugin(buildSearchPlugin(searchContext))

        addLabelStrategy(searchContext)

        // 为VectorRecallStrategy 设置对应的检索参数，topK，cos
        val strategies = searchContext.syntaxRequest.recallStrategies

        val vectorStrategies = mutableListOf<VectorRecallStrategy>()

        for (strategy in strategies) {
            if (strategy is VectorRecallStrategy) {
                vectorStrategies.add(strategy)
            }
        }
        // Only explicit values override: topK -1 and a null cosLimit keep the strategy's own
        // settings. For example, a request topK of 20 turns a strategy's topK of 10 into 20.
        for (strategy in vectorStrategies) {
            if (mixRequest.topK != -1 && strategy.topK != mixRequest.topK) {
                strategy.topK = mixRequest.topK
            }
            if (mixRequest.cosLimit != null) {
                strategy.cosLimit = mixRequest.cosLimit!!
            }
        }

        return searchContext
    }

    fun parseSyntaxRequest(mixRequestRawString: String): SearchContext {
        val mixRequest = GsonHelper.fromJson<MixSearchRequest>(
            mixRequestRawString, MixSearchRequest::class.java
        )
        if (mixRequest == null) throw IllegalRequestArgumentException(
            (String.format(
                "cant parse request json to mixSearch request, request = %s",
                mixRequest
            )),
            2
        )
        DmpLog.debug(TAG, "processRequest:$mixRequestRawString")
        val searchContext = SearchContext()
        // The context is registered with SearchContextHolder before any request building starts.
        SearchContextHolder.setContext(searchContext)
        searchContext.setMixRequest(mixRequest)

        val syntaxRequest = buildSyntaxRequest(searchContext, mixRequest)
        val searchType = "mix"
        searchContext.setSearchType(searchType)
        // The digest is the request's sign JSON, which is its full serialization minus
        // columnNames.
        searchContext.setParamsDigest(mixRequest.sign)
        // A syntax request that fails to parse against the context is rejected with error code 8.
        if (!syntaxRequest.parse(searchContext)) {
            throw IllegalRequestArgumentException(
                "syntax request parse illegal", 8
            )
        }
        // If the PageCache instance cannot be created, the context simply carries no page cache.
        try {
            searchContext.setPageCache(
                InstanceCache.getInstance<PageCache>(
                    PageCache::class.java
                )
            )
        } catch (e: InstantiationException) {
            //no page cache
        } catch (e: IllegalAccessException) {
        }
        val searchPlugin = SearchPluginFactory.createMixRequestPlugin(searchContext, mixRequest)
        searchContext.setSearchPlugin(searchPlugin)

        // Recall strategies come from the plugin, so the syntax request gets them only after the
        // plugin is built.
        syntaxRequest.setRecallStrategies(searchPlugin.getRecallStrategies())
        searchContext.setSyntaxRequest(syntaxRequest)
        return searchContext
    }

    /**
     * Prefers a composite plugin built from the structured request info. When no structured
     * request is recognised, it falls back to an AISearchPlugin over the syntax request's recall
     * strategies, with an AlwaysAvailableChecker.
     */
    fun buildSearchPlugin(searchContext: SearchContext): SearchPlugin {
        DmpLog.debug(
            "MixRequestParser",
            "buildSearchPlugin index=${searchContext.syntaxRequest.index} keyword=${searchContext.mixRequest!!.query} topK=${searchContext.mixRequest!!.topK}"
        )
        val structuredRequest =
            StructuredRequestParser.parseStructuredRequest(searchContext.mixRequest?.requestInfo)
        if (structuredRequest != null) {
            val plugin: SearchPlugin? = StructuredRequestParser.buildStructuredPlugin(searchContext, structuredRequest)
            if (plugin != null) {
                return plugin
            }
        }
        val simpleSearchPlugin: SearchPlugin =
            AISearchPlugin(
                searchContext,
                searchContext.syntaxRequest.recallStrategies,
                AlwaysAvailableChecker()
            )
        return simpleSearchPlugin

    }

    /**
     * Builds a first-page, detail-enabled request with no snapshot, an empty strategy and no
     * sorting, and stores it on the context. The page size is the raw topK, so an unset topK
     * passes -1.
     */
    fun buildSyntaxRequest(
        searchContext: SearchContext, mixSearchRequest: MixSearchRequest
    ): SyntaxRequest {
        val request = SyntaxRequest()
        request.setIndex(mixSearchRequest.index)
        request.setUseSnapshot(false)

        request.setTaskID(System.currentTimeMillis().toString())
        request.setPageSize(mixSearchRequest.topK)
        request.setPageNum(1)

        request.setKeyword(mixSearchRequest.query)
        request.setSearchStrategy(JSONObject())
        request.setSortBy(emptyList())
        request.setNeedDetail(true)

        searchContext.setSyntaxRequest(request)
        return request
    }

    companion object {
        private const val TAG = "MixRequestParser"
    }
}
