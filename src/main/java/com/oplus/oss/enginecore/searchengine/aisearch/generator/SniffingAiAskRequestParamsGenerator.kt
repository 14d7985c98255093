/*
 * Builds the JSON search request for sniffing queries and strips app names and content types out
 * of keywords. App-name patterns come from the AI memory config merged with app names read from
 * the AI memory resource table, with each new name generalized into quoted alternatives. Both the
 * app-name and type maps are joined into single regexes when the object is first initialized.
 * getParam chooses fields by resource and a strategy by request type, then packs the request JSON,
 * search type and version into a Bundle.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.SnifferConditionRuleConfig
import com.oplus.oss.config.rule.AIMemoryConditionRule
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

object SniffingAiAskRequestParamsGenerator {
    private const val TAG = "SniffingAiAskRequestParamsGenerator"

    /**
     * Property order matters: the two lazies must be declared before appNameRegex. Initializing
     * appNameRegex forces appNamePatternsLazy, and through it aiMemoryRuleLazy; declared later,
     * they would still be null at that point.
     */
    private val ruleConfig: SnifferConditionRuleConfig = SnifferConditionRuleConfig.instance
    private val aiMemoryRuleLazy = lazy { readAiMemoryRule() }
    private val appNamePatternsLazy: Lazy<Map<String, String>> = lazy { buildAppNamePatterns() }

    /**
     * Values are deduplicated and joined as alternatives, so patterns "a|b" and "c" give "a|b|c".
     * If building fails, the map is empty and the regex is an empty string. postHandle then leaves
     * keywords unchanged, because replacing empty matches with nothing removes nothing.
     */
    private val appNameRegex: String =
        getAppNamePatterns().values.toSet().joinToString(separator = "|")

    private val typeRegex: String =
        ruleConfig.typePatterns.values.toSet().joinToString(separator = "|")

    private val appNamePattern: Pattern = Pattern.compile(appNameRegex)
    private val typePattern: Pattern = Pattern.compile(typeRegex)

    private fun readAiMemoryRule(): AIMemoryConditionRule {
        return ConfigManager.getInstance().ruleConfig.getAIMemoryConditionRule()
    }

    /**
     * 构建应用名称模式映射表，整合基础规则和数据库中的应用名称
     *
     * 该方法会：
     * 1. 从AI Memory数据库中查询appNameCom字段的应用名称（最多500条）
     * 2. 过滤掉空值及转义名称列表中的应用名称
     * 3. 将数据库中的应用名称与基础规则模式合并
     * 4. 对未预定义的应用名称自动生成相关模式
     *
     * @return 包含应用名称到模式映射的Map集合
     */
    private fun buildAppNamePatterns(): Map<String, String> {
        return try {
            // Reads the appNameCom column of the first 500 rows (offset 0) of the AI memory
            // resource.
            val queryResult = MetaInfoTableAdapter.queryPage(
                ConfigManager.getInstance()
                    .getResourceId("com.oplus.aimemory#donate_AIMemory"),
                arrayOf("appNameCom"),
                0, 500
            )
            val appNames = mutableSetOf<String>()
            while (queryResult.moveToNext()) {
                val name = if (queryResult.isNull(0)) null else queryResult.getString(0)
                // Null names and names listed in escapeNames are left out.
                if (name != null && !aiMemoryRule.appNameGeneralizeRule.escapeNames.contains(name)) {
                    appNames.add(name)
                }
            }
            queryResult.close()

            // Config patterns win: a database name already keyed in the config keeps its
            // configured pattern, and only new names get a generalized one.
            aiMemoryRule.appNamePatterns.toMutableMap().apply {
                appNames.forEach { name ->
                    if (!containsKey(name)) {
                        put(name, generalizeAppName(name))
                    }
                }
            }
        } catch (e: Exception) {
            DmpLog.errorWithThrowable(
                TAG,
                "no ai memory", e
            )
            // Any failure, including a failed query, yields an empty map instead of propagating.
            emptyMap()
        }
    }

    private val aiMemoryRule: AIMemoryConditionRule
        get() = aiMemoryRuleLazy.value

    private fun getAppNamePatterns(): Map<String, String> {
        return appNamePatternsLazy.value
    }

    /**
     * 生成应用名称的泛化匹配模式
     *
     * 该方法根据预定义的泛化规则，将具体的应用名称生成多种泛化匹配模式，
     * 用于提高搜索时的匹配容错能力
     *
     * @param appName 需要泛化的应用名称
     * @return 包含原名称及所有泛化变体的模式字符串，用|分隔
     */
    private fun generalizeAppName(appName: String): String {
        val generalizeRule = aiMemoryRule.appNameGeneralizeRule
        // The original name always comes first. Each rule whose pattern occurs in the name adds
        // one variant per replacement, and every match is replaced. For example, "AppLite" with
        // pattern "Lite$" and replacements "" and " Lite" gives the variants "AppLite", "App" and
        // "App Lite", each matched literally.
        val result = listOf(appName).plus(generalizeRule.generalizePatterns.flatMap { rule ->
            Regex(rule.pattern).let { regex ->
                if (regex.find(appName) != null) {
                    rule.replacements.map { regex.replace(appName, it) }
                } else {
                    emptyList()
                }
            }
        })

        // Each variant is quoted so characters such as '.' or '+' in app names match literally,
        // and the variants are then joined as alternatives.
        return result.joinToString("|") { Pattern.quote(it) }
    }

    fun postHandle(keyword: String): String {
        // App names are removed first and type words second. With "Notes" and "photos" configured,
        // "Notes photos" becomes " photos" and then " ".
        val name = appNamePattern.matcher(keyword).replaceAll("")
        val type = typePattern.matcher(name).replaceAll("")
        DmpLog.debug(TAG, "postHandle rewrite $type")
        return type
    }

    fun getParam(
        resource: String,
        keyword: String,
        needDetail: Boolean,
        searchRequestType: SearchRequestType
    ): Bundle {
        val searchObject = JSONObject()
        searchObject.put("index", resource)
        // Condition requests keep the keyword as typed, while keyword and normal requests are
        // stripped by postHandle.
        searchObject.put(
            "keyword",
            if (searchRequestType == SearchRequestType.CONDITION) keyword else postHandle(keyword)
        )

        val fieldName = JSONArray()
        val nameArr = getColname(resource)
        // One sort object is reused across the loop, so it ends up naming only the last field, for
        // example searchContent for file. An unsupported resource leaves it empty, yet it is still
        // added to sortBy.
        val sortByObject = JSONObject()
        for (name in nameArr) {
            val searchFieldsObject = JSONObject()
            val strategy = when (searchRequestType) {
                SearchRequestType.KEYWORD -> "KeywordSingleStrategy"
                SearchRequestType.NORMAL -> "TimeExtraStopWordsStrategy"
                SearchRequestType.CONDITION -> "ChineseTimeStrategy"
            }
            searchFieldsObject.put("strategy", strategy)
            searchFieldsObject.put("fieldName", name)
            searchFieldsObject.put("fieldBoost", 1.0)
            sortByObject.put("field", name)
            sortByObject.put("sorter", "BasicScoreSorter")
            sortByObject.put("type", "desc")
            fieldName.put(searchFieldsObject)
        }

        val searchStrategy = JSONObject()
        searchStrategy.put("searchFields", fieldName)
        searchStrategy.put("fieldRelation", "UnionFieldStrategy")

        val sortBy = JSONArray()
        sortBy.put(sortByObject)
        searchObject.put("searchStrategy", searchStrategy)
        searchObject.put("pageNum", 1)
        searchObject.put("pageSize", 500)
        searchObject.put("needDetail", needDetail)
        // Condition requests are sent without sorting.
        if (SearchRequestType.CONDITION != searchRequestType) {
            searchObject.put("sortBy", sortBy)
        }

        val bundle = Bundle()
        bundle.putString("request", searchObject.toString())
        val searchType: String = when (searchRequestType) {
            SearchRequestType.KEYWORD, SearchRequestType.NORMAL -> {
                "sniffing"
            }

            SearchRequestType.CONDITION -> {
                "sniffing_condition"
            }
        }
        bundle.putString("searchType", searchType)
        bundle.putInt("version", 100)
        return bundle
    }

    /**
     * Maps a resource to the fields searched. The two note resources share one list, and any other
     * resource gets an empty list and a debug log.
     */
    private fun getColname(resource: String): List<String> {
        val nameArr: List<String>
        when (resource) {
            "calendar" -> {
                nameArr = listOf(
                    "name_search", "description_search", "location_search", "type_search"
                )
            }

            "gallery" -> {
                nameArr = listOf(
                    "bucket_name",
                    "ocr",
                    "tags"
                )
            }

            "com.oplus.aimemory#donate_AIMemory" -> {
                nameArr = listOf("titleSummary", "appName", "labels", "keywords")
            }

            "com.oneplus.note#note",
            "com.coloros.note#note" -> {
                nameArr = listOf("title", "text", "folder_name")
            }

            "file" -> {
                nameArr = listOf("searchName", "searchContent")
            }

            else -> {
                nameArr = listOf()
                DmpLog.debug(TAG, "resource[$resource] not support!")
            }
        }

        return nameArr
    }
}
