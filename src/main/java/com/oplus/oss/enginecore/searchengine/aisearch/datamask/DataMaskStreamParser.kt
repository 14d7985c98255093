package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import org.json.JSONObject

/**
 * Masks the streamed LLM answer of one request at a time (LocalSearchClientImpl): the request is
 * announced with its masked request JSON, then each delta goes through parseStream.
 */
interface DataMaskStreamParser {
    fun onQueryStart(requestId: String, maskedQuery: String)

    fun parseStream(queryId: String, text: String, isEnd: Boolean, onOutput: (String) -> Unit)

    fun getCallerPackage(queryId: String): String?
}

/**
 * Masks through MaskStreamProcessor, which first runs DataMaskProcessor's rules; the caller
 * package is the "caller" that AISearchHelper.buildLlmRequest writes into the request's extend.
 */
open class MaskStreamParser : DataMaskStreamParser {
    override fun onQueryStart(requestId: String, maskedQuery: String) {
        MaskStreamProcessor.instance.addRule(requestId, callerOf(maskedQuery))
    }

    override fun parseStream(queryId: String, text: String, isEnd: Boolean, onOutput: (String) -> Unit) {
        MaskStreamProcessor.instance.maskWithCallback(queryId, text, isEnd, onOutput)
    }

    override fun getCallerPackage(queryId: String): String? = MaskStreamProcessor.instance.findReplacement(queryId)

    protected fun callerOf(request: String): String =
        runCatching { JSONObject(request).optJSONObject("extend")?.optString("caller") }.getOrNull() ?: ""
}

/**
 * The newer parser: also registers the query's context with DataMaskProcessor, so its pattern
 * matchers apply to the caller of the request.
 */
object DataMaskParserFactory {
    private val parser = object : MaskStreamParser() {
        override fun onQueryStart(requestId: String, maskedQuery: String) {
            super.onQueryStart(requestId, maskedQuery)
            DataMaskProcessor.getInstance().registerQuery(requestId, callerOf(maskedQuery), null)
        }
    }

    @JvmStatic
    fun getInstance(): DataMaskStreamParser = parser
}
