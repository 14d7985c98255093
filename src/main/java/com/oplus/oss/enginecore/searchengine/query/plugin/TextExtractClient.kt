/*
 * Wraps one ExtractingClient that pulls keywords out of text, and keeps stored extract data in
 * step with the client's version. initExtractor reads the plugin's detect info, passes it to
 * PluginDownloader and, if the plugin is available, calls refreshVersionResources. That method
 * compares the client version with the one saved in DmpSettings and clears stored extract text
 * lists when the major or minor part changes. extractKeywords truncates the input, runs the
 * client, parses its JSON reply into Phrases and strips each char that isKeywordChar rejects.
 */
package com.oplus.oss.enginecore.searchengine.query.plugin

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.oplus.aiunit.extract.ExtractingClient
import com.oplus.aiunit.toolkits.AiToolkit
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * The ExtractingClient is built on first access of extractor, not when this object loads, using
 * the context from ContextUtils.
 */
internal object TextExtractClient {
    /**
     * Longest input passed to the extractor; a 1500-char content is cut to its first 1023 chars.
     */
    private const val TEXT_MAX_LEN = 1023

    private val extractorLazy: kotlin.Lazy<ExtractingClient> = lazy { createExtractor() }

    val extractor: ExtractingClient
        get() = extractorLazy.value

    private fun createExtractor() =
        ExtractingClient(ContextUtils.getContext())

    /**
     * Rewrites each entry in place, so the list keeps its size; an entry with no valid chars
     * becomes an empty string and stays in the list.
     */
    fun filterKeywordChars(keywords: MutableList<String>) {
        for (i in keywords.indices) {
            keywords[i] = filterValidChars(keywords[i])
        }
    }

    fun filterValidChars(keyword: String): String =
        buildString {
            keyword.forEach { if (isKeywordChar(it)) append(it) }
        }

    @Synchronized
    fun refreshVersionResources() {
        val curVersion = extractor.getVersion()
        val newItems = curVersion?.split(".")
        // Only a version of exactly three dot-separated parts is used; anything else, including a
        // null version, is only logged.
        if (newItems?.size == 3) {
            val oldVersion = DmpSettings.getString("DmpTextExtractVersion", "")
            DmpLog.debug("TextExtractClient", "ExtractingClient version from $oldVersion to $curVersion")
            val oldItems = oldVersion!!.split(".")
            // Saved before the comparison, so the next call compares against this version even
            // when this call returns early.
            saveVersion(curVersion)

            // With no saved version or a malformed one, there is nothing to compare against and
            // nothing is cleared.
            if (oldVersion.isEmpty() || oldItems.size != 3) {
                return
            }

            // && binds tighter than ||, so this is true when the major or minor part differs:
            // 2.3.1 to 2.4.0 clears data, 2.3.1 to 2.3.9 does not.
            val needForceRefresh = newItems.size > 1 && newItems[1] != oldItems[1]
                    || newItems.isNotEmpty() && newItems[0] != oldItems[0]

            if (needForceRefresh) {
                val configManager = ConfigManager.getInstance()
                val sdkCfgs = configManager.getRUSConfig().getAISearchConfig().aiSearchResource
                for (sdkCfgId in sdkCfgs.keys) {
                    val context = configManager.getResourceId(sdkCfgId)
                    val dataType = 1
                    // Config ids that map to -1 are skipped.
                    if (context != -1) {
                        DatabaseManager.getInstance().clearExtractTextList(context, dataType)
                    }
                }
            }
        } else {
            DmpLog.debug("TextExtractClient", "invalid ExtractingClient version=$curVersion")
        }
    }

    @Synchronized fun extractKeywords(content: String?): List<String> {
        val keywords: MutableList<String> = ArrayList()
        // Null or one-char content returns an empty list without touching the extractor.
        if (content == null || content.length < 2) {
            return keywords
        }
        // need limit text length
        val text = if (content.length > TEXT_MAX_LEN) {
            content.substring(0, TEXT_MAX_LEN)
        } else {
            content
        }
        val startTime = System.currentTimeMillis()
        extractor.start()
        var resultStr: String? = extractor.extractKeywords(text)
        if (resultStr == null || resultStr.isEmpty()) {
            throw IllegalStateException("keyWordsExtract $text failed with null response")
        } else {
            val result = GsonHelper.fromJson(resultStr, Phrases::class.java)
            // errorCode 0 marks success; a reply that parses to null throws just like a nonzero
            // code, while a null result list succeeds with no keywords.
            if (result != null && result.errorCode == 0) {
                if (result.result != null) {
                    keywords.addAll(result.result)
                }
                filterKeywordChars(keywords)
            } else {
                throw IllegalStateException("keyWordsExtract $text failed with error ${result?.errorCode}")
            }
        }
        return keywords
    }
    /**
     * Returns info.available; version resources are refreshed only when it is true, after any needed
     * download has been requested.
     */
    fun initExtractor(context: Context): Boolean {
        val detectName = extractor.detector.name
        val info = AiToolkit.getDetectInfo(context, detectName)
        DmpLog.debug("TextExtractClient", "init $detectName with support=${!info.unsupportedBySelf}, available=${info.available}, state=${info.state}")
        PluginDownloader.downloadPlugin(context, detectName, info.state)
        return if (info.available) {
            refreshVersionResources()
            true
        } else {
            false
        }
    }
    /**
     * Accepts chars whose code lies in 19968..40869 plus any digit or letter; each rejected char
     * is logged separately.
     */
    fun isKeywordChar(c: Char): Boolean {
        val result = (c.code in 19968..40869)
                || Character.isDigit(c) || Character.isLetter(c)
        if (!result) {
            DmpLog.debug("TextExtractClient", "keyword extract char: $c is invalid")
        }
        return result
    }

    private fun saveVersion(version: String) {
        DmpSettings.setString("DmpTextExtractVersion", version)
    }

    data class Phrases(
        @SerializedName("result") val result: List<String>?,
        @SerializedName("errorCode") val errorCode: Int
    )

}
