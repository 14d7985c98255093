/*
 * Loads settings extension entries from two JSON sources given by QueryParser, common first and
 * then incremental, and caches them in two maps that loadSettingsExt builds together. One map is
 * keyed by keyReference. The other is keyed by the lowercased combined title and merges the
 * descriptions of entries that share a title. Both getters are synchronized on this object and
 * reload everything when their own map is null or empty, so either call refreshes both caches.
 * clearCache drops all caches, so the next getter call parses the sources again.
 */
package com.oplus.oss.config.chunk

import com.google.gson.reflect.TypeToken
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.search.queryparser.QueryParser

object ChunkExtConfig {
    private const val TAG = "ChunkExtConfig"

    private var tokensDic: MutableMap<String, Long>? = null
    private var cacheByKeyRef: MutableMap<String, SettingsExt>? = null
    private var cacheByTitle: MutableMap<String, SettingsExt>? = null

    /*
    Merge entries sharing the same data_title_normalized,screen_title into one:
        their newDesc values are joined with line breaks, keywords and keyReference
        are taken from the first entry of the group.
    */
    private fun addDescWithSameTitle(
        dataList: List<SettingsExt>
    ): List<SettingsExt> {
        // groupBy keeps first-seen order, so entries A(newDesc "x", title "T") and B(newDesc "y",
        // title "T") become one entry with newDesc "x\ny" and A's keywords and keyReference.
        return dataList.groupBy { it.dataTitleNormalizedAndScreenTitle }
            .mapValues { entry ->
                entry.value.joinToString("\n") { it.newDesc.toString() }
            }
            .map { (title, combinedDesc) ->
                SettingsExt(
                    newDesc = combinedDesc,
                    dataKeywordsExt = dataList.first { it.dataTitleNormalizedAndScreenTitle == title }.dataKeywordsExt,
                    keyReference = dataList.first { it.dataTitleNormalizedAndScreenTitle == title }.keyReference,
                    dataTitleNormalizedAndScreenTitle = title
                )
            }
    }

    /**
     * A parse failure is logged and returns null, which loadSettingsExt treats the same as an
     * empty list.
     */
    private fun getIncrementalSettingsConfig(): List<SettingsExt>? {
        var extDataList: List<SettingsExt>? = null
        try {
            extDataList = GsonHelper.fromJsonType(
                QueryParser.getVersionsSettings(),
                object : TypeToken<List<SettingsExt>>() {}.type
            ) as List<SettingsExt>?
        } catch (e: Exception) {
            DmpLog.error(TAG, "get incremental settings ext config error:${e.message}")
        }
        return extDataList
    }

    private fun getSettingsCommonConfig(): List<SettingsExt>? {
        var extDataList: List<SettingsExt>? = null
        try {
            extDataList = GsonHelper.fromJsonType(
                QueryParser.getCommonSettings(),
                object : TypeToken<List<SettingsExt>>() {}.type
            ) as List<SettingsExt>?
        } catch (e: Exception) {
            DmpLog.error(TAG, "get settings ext config error:${e.message}")
        }
        return extDataList
    }

    /**
     * Incremental entries come after common ones, so when both share a keyReference, associateBy
     * keeps the incremental entry, while title merging joins both descriptions.
     */
    private fun loadSettingsExt() {
        val settings = getSettingsCommonConfig()
        val incrementalSettings = getIncrementalSettingsConfig()

        val combinedSettings = mutableListOf<SettingsExt>()
        if (!settings.isNullOrEmpty()) {
            combinedSettings.addAll(settings)
        }
        if (!incrementalSettings.isNullOrEmpty()) {
            combinedSettings.addAll(incrementalSettings)
        }

        // index settings_ext by keyReference
        cacheByKeyRef = combinedSettings.associateBy { it.keyReference }.toMutableMap()

        // merge all newDesc of settings_ext sharing the same data_title_normalized,screen_title
        val combinedSettingsExtList = addDescWithSameTitle(combinedSettings)
        // If two titles differ only in case, such as "Wifi" and "wifi", the lowercasing step keeps
        // only the later one.
        cacheByTitle = combinedSettingsExtList.associateBy { it.dataTitleNormalizedAndScreenTitle }.toMutableMap()
        // all keys to lowercase
        cacheByTitle = cacheByTitle?.mapKeys { it.key.lowercase() }?.toMutableMap() ?: mutableMapOf()
    }

    /**
     * The maps are cleared before being nulled, so a caller still holding a map from a getter sees
     * it empty.
     */
    @Synchronized
    fun clearCache() {
        tokensDic?.clear()
        tokensDic = null
        cacheByKeyRef?.clear()
        cacheByKeyRef = null
        cacheByTitle?.clear()
        cacheByTitle = null
    }

    @Synchronized
    fun getSettingsExtByKeyRef(): Map<String, SettingsExt> {
        // An empty map counts as not loaded, so when both sources yield nothing, every call parses
        // them again.
        if (cacheByKeyRef.isNullOrEmpty()) {
            loadSettingsExt()
        }

        return cacheByKeyRef ?: throw NullPointerException("settingsExt doesn't exist, pls check config")
    }

    @Synchronized
    fun getSettingsExtByTitle(): Map<String, SettingsExt> {
        // Reloading here also rebuilds cacheByKeyRef from the same data.
        if (cacheByTitle.isNullOrEmpty()) {
            loadSettingsExt()
        }

        return cacheByTitle ?: throw NullPointerException("settingsExt doesn't exist, pls check config")
    }
}
