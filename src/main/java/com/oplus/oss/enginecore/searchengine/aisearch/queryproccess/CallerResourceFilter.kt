/*
 * Narrows a query Bundle's per-resource boolean switches to the resources whose originalPackage
 * contains the caller, then, only if exactly one switch is true afterwards, copies that resource's
 * configured query type and recall count into the Bundle.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.queryproccess

import android.os.Bundle
import com.oplus.oss.config.rus.RUSManager
import kotlin.jvm.JvmStatic

/**
 * 调用方资源过滤器。
 *
 * 根据 caller 包名与配置中 `originalPackage` 的包含关系，
 * 命中时先关闭全部资源，再对 caller 命中的资源写入 true。
 * 一个 caller 命中多个资源时会按资源 Map 顺序全部打开；未命中时不改动资源开关。
 * 同时根据命中资源的配置覆盖查询类型和返回条数（仅当打开的资源唯一时）。
 */
object CallerResourceFilter {

  /**
   * @return caller 是否命中至少一个资源
   */
  @JvmStatic
  fun applyCallerFilter(caller: String, bundle: Bundle?): Boolean {
    val rusConfig = RUSManager.getInstance().rusConfig
    val aiSearchConfig = rusConfig.aiSearchConfig
    var needSearchAllData = true
    var callerMatched = false

    // These keys are cleared first so values left from an earlier pass never survive. queryType
    // and RecallTopK come back only through the single-resource branch below.
    bundle?.remove("queryType")
    bundle?.remove("askUI")
    bundle?.remove("RecallTopK")

    val resources = aiSearchConfig.aiSearchResource
    for ((_, aiResource) in resources) {
      if (!aiResource.originalPackage.contains(caller)) {
        continue
      }
      // The flag limits the reset-all step to the first match. Without it, a second matching
      // resource would switch off the first.
      if (needSearchAllData) {
        val filterResources = aiSearchConfig.aiSearchResource
        if (filterResources != null) {
          for ((_, r) in filterResources) {
            bundle?.putBoolean(r.filterKey, false)
          }
        }
        needSearchAllData = false
      }
      // askUI 跟随调用方配置（true/false 都写入）
      bundle?.putBoolean("askUI", aiResource.isAskUI)
      bundle?.putBoolean(aiResource.filterKey, true)
      callerMatched = true
    }

    // 仅当打开的资源唯一时，应用该资源配置的 queryType 和 RecallTopK
    val matchedResources = aiSearchConfig.aiSearchResource.filter {
      // This counts every true switch in the Bundle, including ones that were already on before
      // this call when no caller matched. A null Bundle gives an empty map. Example: a caller that
      // matches two resources gives size 2, so neither value is written.
      bundle != null && bundle.getBoolean(it.value.filterKey)
    }
    if (matchedResources.size == 1) {
      val aiResource = matchedResources.values.first()
      aiResource.llmQueryType?.let { bundle?.putString("queryType", it) }
      aiResource.llmRecallTopK?.let { bundle?.putInt("RecallTopK", it) }
    }
    return callerMatched
  }
}
