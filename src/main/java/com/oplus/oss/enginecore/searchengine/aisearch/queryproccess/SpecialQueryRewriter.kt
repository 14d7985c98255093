/*
 * Matches a whole query against configured regexes and pulls a resource name and a trimmed
 * sub-query from the configured groups. The name is mapped through supportRes and then through the
 * alias table. The Bundle's resource switches are then narrowed to that single resource.
 * matchSpecialQuery only matches and changes nothing. Both rewrite methods call it and differ only
 * in whether the matched switch must already be on. Compiled regexes are built once and cached for
 * the life of the object.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.queryproccess

import android.os.Bundle
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.oss.QueryRegex
import com.oplus.oss.config.rus.RUSManager
import java.util.regex.Pattern

/**
 * 特殊查询重写引擎。
 *
 * ## 职责
 * 根据配置中的正则规则匹配特殊查询，改写查询文本，
 * 并将 Bundle 中的资源开关指向匹配到的资源。
 *
 * ## 资源别名
 * - "com.oneplus.note#note" / "com.coloros.note#note" → noteResource（运行时配置化）
 * - "com.oneplus.note#todo" / "com.coloros.note#todo" / "calendarTodo" → supportedTodoResource（运行时配置化）
 *
 * ## 正则缓存
 * `compiledPatterns` 延迟编译，基于 volatile 双重检查，避免重复编译。
 *
 * @see ConfigManager.getRuleConfig
 */
object SpecialQueryRewriter {

  private const val TAG = "SpecialQueryReWriter"

  /**
   * These three values are computed once, when the object is first used. The deduplicated app-name
   * patterns are joined with "|" into a single alternation.
   */
  private val conditionRule = ConfigManager.getInstance().getRuleConfig().getAIMemoryConditionRule()
  private val appNamePatternRegex = conditionRule.appNamePatterns.values.toSet().joinToString("|")
  private val appNamePattern: Pattern = Pattern.compile(appNamePatternRegex)

  /**
   * 特殊查询匹配的结果。
   *
   * @property matchedResource 匹配到的底层资源名
   * @property finalQuery      重写后的最终查询
   */
  data class SpecialQueryMatchResult(
    val matchedResource: String,
    val finalQuery: String
  )

  /**
   * 解析内置资源别名到实际资源名。
   *
   * 支持以下映射（运行时配置化）：
   * - "com.oneplus.note#note" / "com.coloros.note#note" → noteResource
   * - "com.oneplus.note#todo" / "com.coloros.note#todo" / "calendarTodo" → supportedTodoResource
   */
  private fun resolveResourceAlias(resource: String): String {
    return when (resource) {
      "com.oneplus.note#note", "com.coloros.note#note" -> ConfigManager.getNoteResource()
      "com.oneplus.note#todo", "com.coloros.note#todo",
      "calendarTodo" -> ConfigManager.getSupportedTodoResource()
      else -> resource
    }
  }

  /**
   * 已编译的正则列表（缓存）。
   *
   * 处理流程：
   * 1. 从配置中拿到原始 QueryRegex 列表
   * 2. 每个 pattern 中的 `{resources}` 占位符被替换为实际资源列表
   * 3. 编译为 Regex 对象
   * 4. 缓存结果，后续调用直接复用
   */
  @Volatile
  private var compiledPatterns: List<Regex>? = null

  /** 编译正则列表时使用的锁 */
  private val lock = Any()

  private fun cutFileResourceForAppName(query: String, bundle: Bundle?) {
    val matcher = appNamePattern.matcher(query)
    // find() matches anywhere in the query, not the whole string. The only effect is to switch
    // fileAccess off, and nothing happens for a null Bundle.
    if (matcher.find()) {
      DmpLog.debug(TAG, "query:" + query + " meet app Name cut file Resource")
      if (bundle != null) {
        bundle.putBoolean("fileAccess", false)
      }
    }
  }

  /**
   * 编译正则规则列表。
   *
   * [compiledPatterns] 已有缓存时直接返回，不再使用传入的规则。
   * 资源列表为空或正则非法的规则会被跳过。
   */
  private fun compileRegexPatterns(rawPatterns: List<QueryRegex>): List<Regex> {
    compiledPatterns?.let { return it }
    return synchronized(lock) {
      // The second check runs inside the lock, so a thread that waited on the lock reuses the list
      // another thread built instead of compiling again.
      compiledPatterns?.let { return it }

      DmpLog.debug(TAG, "Compiling regex patterns")
      val compiled = rawPatterns.mapNotNull { patternConfig ->
        val patterns = patternConfig.resources.takeIf { it.isNotEmpty() } ?: return@mapNotNull Regex("(?!)")
        val resourcesRegex = patterns.joinToString(separator = "|")
        // Resources ["x", "y"] become "x|y" at the placeholder.
        val finalRegexStr = patternConfig.regex.replace("{resources}", resourcesRegex)
        try {
          Regex(finalRegexStr)
        } catch (e: Exception) {
          DmpLog.errorWithThrowable(TAG, "Invalid regex pattern: $finalRegexStr", e)
          Regex("(?!)")
        }
      }
      compiledPatterns = compiled
      compiled
    }
  }

  /**
   * 匹配特殊查询指令。
   *
   * 只使用第一个完整匹配查询的正则。
   *
   * @param query 用户输入的查询文本
   * @return 命中时返回 [SpecialQueryMatchResult]，未命中返回 null
   */
  fun matchSpecialQuery(query: String): SpecialQueryMatchResult? {
    if (query.isEmpty()) return null
    val specialQueryMatcher = ConfigManager.getInstance().getRuleConfig().getSpecialQueryMatcher() ?: return null
    val patterns = specialQueryMatcher.patterns
    val resourceMap = specialQueryMatcher.supportRes
    if (patterns.isNullOrEmpty() || resourceMap == null) return null

    val compiledRegexList = compileRegexPatterns(patterns)
    if (compiledRegexList.isEmpty()) return null

    var resourceName: String? = null
    var extractedQuery: String? = null
    for (i in compiledRegexList.indices) {
      val regex = compiledRegexList[i]
      val config = patterns[i]

      // The whole query must match. The loop stops at the first regex that matches, even when its
      // resource group is missing from supportRes; in that case resourceName stays null, the
      // method returns null, and later regexes are never tried.
      val matchResult = regex.matchEntire(query) ?: continue
      val extractedResName = matchResult.groups[config.resourceGroupIndex]?.value ?: ""
      resourceName = resourceMap[extractedResName]
      extractedQuery = matchResult.groups[config.queryGroupIndex]?.value?.trim() ?: ""
      break
    }

    // Both values must be non-empty. A query group that is only whitespace trims to empty, so no
    // match is reported.
    if (!resourceName.isNullOrEmpty() && !extractedQuery.isNullOrEmpty()) {
      val resolvedResourceName = resolveResourceAlias(resourceName)
      DmpLog.info(TAG, "special query matched resource:[$resolvedResourceName]," +
        "origin query : [$query], finalQuery : [$extractedQuery]")
      return SpecialQueryMatchResult(resolvedResourceName, extractedQuery)
    }
    return null
  }

  /**
   * 执行普通查询重写。
   *
   * 正则匹配命中且匹配资源在 Bundle 中处于开启状态时：
   * 关闭其他全部资源开关，只保留匹配资源，并上报事件。
   * 匹配资源未开启时不做改写。
   *
   * @param query      原始查询
   * @param bundle     查询参数容器
   * @return 命中时返回改写后的查询，否则返回原查询
   */
  fun rewriteQueryForResource(query: String, bundle: Bundle?): String {
    // A null Bundle or an empty query is returned unchanged and no switch is touched.
    if (bundle == null || query.isEmpty()) return query
    val match = matchSpecialQuery(query)
    if (match != null) {
      val rusconfig = RUSManager.getInstance().rusConfig
      val aiSearchConfig = rusconfig.aiSearchConfig
      val aiResource = aiSearchConfig.aiSearchResource[match.matchedResource]
      if (aiResource != null) {
        val filterKey = aiResource.filterKey ?: return query
        val finalQuery = match.finalQuery
        DmpLog.info(TAG, "special query matched resource:[${match.matchedResource}], " +
          "origin query : [$query], finalQuery : [$finalQuery]")

        // getBoolean returns false for an absent key, so a resource whose switch was never set
        // counts as off, and the query is left as it was.
        if (!bundle.getBoolean(filterKey)) {
          DmpLog.debug(TAG, "unsupported resource, skip query rewrite")
          return query
        }

        // All switches are cleared before the matched one is set. Setting it earlier would let
        // this loop turn it off again.
        aiSearchConfig.aiSearchResource?.values?.forEach { res ->
          bundle.putBoolean(res.filterKey, false)
        }

        DmpLog.info(TAG, "matched the special query,rewrite params")
        bundle.putBoolean(filterKey, true)

        // 上报特殊查询匹配事件
        AIAskEvent.traceQueryScope(bundle)
        return match.finalQuery
      }
    }
    return query
  }

  /**
   * 执行精确资源专属查询重写。
   *
   * 与 [rewriteQueryForResource] 的区别在于：
   * - 命中时不检查匹配资源是否已开启，直接关闭全部资源开关后只打开匹配资源
   * - 改写后的查询命中应用名时关闭文件资源
   *
   * @return 命中时返回改写后的查询，否则返回原查询
   */
  fun rewriteQueryExclusive(query: String, bundle: Bundle?): String {
    if (bundle == null || query.isEmpty()) return query
    val match = matchSpecialQuery(query)

    if (match != null) {
      // 强制关闭所有 STORE
      val rusConfig = RUSManager.getInstance().rusConfig
      val aiSearchConfig = rusConfig.aiSearchConfig
      // The matched resource is looked up first. If it is absent from config, the bundle is left
      // untouched and the original query is returned.
      val resource = aiSearchConfig.aiSearchResource[match.matchedResource]
      // The lookup runs before any switch is cleared. A resource with no config, or with no
      // filterKey, leaves the Bundle exactly as it was.
      val filterKey = resource?.filterKey ?: return query
      aiSearchConfig.aiSearchResource?.values?.forEach { aiResource ->
        bundle.putBoolean(aiResource.filterKey, false)
      }

      DmpLog.info(TAG, "matched the special query,rewrite params")
      // 打开对应的 STORE
      bundle.putBoolean(filterKey, true)
      // The app-name check runs on the rewritten query, not on the original, and runs after the
      // matched switch has been set.
      cutFileResourceForAppName(match.finalQuery, bundle)
      return match.finalQuery
    }
    return query
  }
}
