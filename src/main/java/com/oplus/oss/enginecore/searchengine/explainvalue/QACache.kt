/*
 * Caches question-and-answer results by query text in a memory LRU cache that is mirrored by
 * QACacheManager and seeded from it when the object is created. getResult gates every lookup. If
 * the set of valid resources has changed, it resets the monitored resources and their index
 * snapshots and returns a miss. If any monitored index has changed, it clears the entries and
 * returns a miss. An entry idle longer than the configured days is deleted. A hit refreshes
 * lastVisit both in memory and in the store, and setResult writes through to both.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.util.LruCache
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig

class QACache : PageCache() {

    private val mMaxCacheNum: Int by lazy { OSSConfig.getInstance().getAiSearchMaxQACacheNum() }
    /**
     * Days converted to milliseconds; for example, 2 days gives 172,800,000 ms.
     */
    private val mMaxCacheTime: Long by lazy { OSSConfig.getInstance().getAiSearchMaxQACacheDays() * 86_400_000L }
    /**
     * The LruCache counts entries here, so once mMaxCacheNum entries are held, each put evicts the
     * least recently used one.
     */
    private val mMemoryLruCache: LruCache<String, QAResultData> by lazy { LruCache<String, QAResultData>(mMaxCacheNum) }

    /**
     * Declared before the init block so that both lists exist when loadCache clears and refills
     * them; they hold the monitored resource names and ids in parallel.
     */
    private var mResources = mutableListOf<String>()
    private var mResourceIds = mutableListOf<Int>()

    init {
        loadCache()
        DmpLog.debug(TAG, "monitor resources: [$mResourceIds] [$mResources]")
        DmpLog.debug(TAG, "QACache status: cacheSize=$mMaxCacheNum, cacheTime=$mMaxCacheTime")
    }

    /**
     * 判断当前数据是否存在QA缓存
     */
    fun getResult(query: String, currentResource: List<String>): QAResultData? {
        val configManager = ConfigManager.getInstance()
        val validResources = mutableListOf<String>()
        // Names whose id lookup gives -1 are dropped before the comparison.
        currentResource.forEach {
            if (configManager.getResourceId(it) != -1) {
                validResources.add(it)
            }
        }
        DmpLog.debug(TAG, "current valid resources: $validResources, monitor resources: $mResources")
        // 当aiSearch选定检索资源发生变化时，清空cache
        if (isResourceChanged(validResources)) {
            // When nothing was monitored before, nothing is cleared; otherwise all cached answers
            // and stored index states are dropped before the new resources are recorded.
            if (this.mResources.isNotEmpty()) {
                clearAllCache()
                IndexChangeCacheManager.clearAllData()
            }
            this.mResources.clear()
            this.mResourceIds.clear()
            mIndexChangeInfoInCache.clear()
            validResources.forEach {
                val resourceId = configManager.getResourceId(it)
                this.mResources.add(it)
                this.mResourceIds.add(resourceId)
                val indexChangeInfo = getCurIndexChangeInfo(resourceId)
                mIndexChangeInfoInCache.put(resourceId, indexChangeInfo)
                // The !! requires a snapshot for every valid resource id.
                IndexChangeCacheManager.storeIndexChange(resourceId, indexChangeInfo!!)
            }
            DmpLog.debug(TAG, "get cached result null due to resources changed")
            return null
        }
        // 当索引发生变化时，清空cache
        if (isKeyExpired()) {
            DmpLog.debug(TAG, "get cached result null due to key expired")
            clearAllCache()
            // After the answers are cleared, each held snapshot is written back to
            // IndexChangeCacheManager.
            for (i in 0 until mIndexChangeInfoInCache.size()) {
                val resourceId: Int = mIndexChangeInfoInCache.keyAt(i)
                val indexChangeInfo: PageCache.IndexChangeInfo? = mIndexChangeInfoInCache.valueAt(i)
                IndexChangeCacheManager.storeIndexChange(resourceId, indexChangeInfo!!)
            }
            return null
        }

        DmpLog.debug(TAG, "getResult: cacheSize = ${mMemoryLruCache.size()}")
        val value = mMemoryLruCache.get(query) ?: return null
        // The timeout is measured from the last visit, not from creation, so an entry stays alive
        // as long as it keeps being asked.
        return if (isCacheTimeout(value)) {
            DmpLog.debug(TAG, "cache for [$query] is timeout")
            deleteCache(query)
            null
        } else {
            val cacheLastVisit = value.lastVisit
            refreshCache(value)
            DmpLog.debug(
                TAG,
                "refresh lastVisit from $cacheLastVisit to ${value.lastVisit} for [$query]"
            )
            value
        }
    }

    fun setResult(result: QAResultData) {
        DmpLog.debug(TAG, "setResult: cacheSize = ${mMemoryLruCache.size()}")
        addCache(result)
    }

    private fun addCache(data: QAResultData) {
        mMemoryLruCache.put(data.query, data)
        QACacheManager.addCache(data)
        DmpLog.debug(TAG, "addCache: ts = ${data.lastVisit}, cacheSize = ${mMemoryLruCache.size()}")
    }

    private fun deleteCache(query: String) {
        DmpLog.debug(TAG, "deleteCache")
        mMemoryLruCache.remove(query)
        QACacheManager.invalidateDBCache(query)
    }

    private fun refreshCache(data: QAResultData) {
        DmpLog.debug(TAG, "refreshCache")
        data.lastVisit = System.currentTimeMillis()
        mMemoryLruCache.put(data.query, data)
        QACacheManager.updateTouchCacheTime(data.query)
    }

    private fun clearAllCache() {
        DmpLog.debug(TAG, "clearAllCache")
        mMemoryLruCache.evictAll()
        QACacheManager.clearCache()
    }

    private fun isCacheTimeout(data: QAResultData): Boolean {
        // The test is strictly greater, so an entry idle exactly mMaxCacheTime is still served.
        return System.currentTimeMillis() - data.lastVisit > mMaxCacheTime
    }

    private fun isResourceChanged(currentResource: List<String>): Boolean {
        // Compared as sets, so order and duplicates do not count: [a, b] and [b, a, a] are equal.
        if (this.mResources.toSet() != currentResource.toSet()) {
            DmpLog.debug(
                TAG,
                "aiSearch resources changed: old: [${this.mResources}], new: [$currentResource]"
            )
            return true
        }
        return false
    }

    private fun loadCache() {
        val datas = QACacheManager.getAllCache()
        datas.forEach {
            // If more entries are stored than mMaxCacheNum, each put evicts an earlier-loaded one.
            mMemoryLruCache.put(it.query, it)
        }
        val configManager = ConfigManager.getInstance()
        this.mResources.clear()
        this.mResourceIds.clear()
        val resourceCaches = IndexChangeCacheManager.loadIndexChange()
        // Each stored pair holds a resource id and its index snapshot; the resource name is looked
        // up again from the id.
        resourceCaches.forEach {
            mIndexChangeInfoInCache.put(it.first, it.second)
            this.mResourceIds.add(it.first)
            this.mResources.add(configManager.getResource(it.first))
        }
        DmpLog.debug(
            TAG,
            "loadCache: " +
                    "get ${mIndexChangeInfoInCache.size()} index status' cached data and " +
                    "${mMemoryLruCache.size()} QA cached data"
        )
    }

    private fun isKeyExpired(): Boolean {
        var isExpired = false
        // Every monitored id is checked with no early exit, so each changed index gets logged.
        for (resourceId in this.mResourceIds) {
            if (super.checkIndexChanged(resourceId)) {
                DmpLog.info(TAG, "key is expired due to index changed [resId=$resourceId]")
                isExpired = true
            }
        }
        return isExpired
    }
}

/**
 * Private to this file, so it does not clash with the TAG in MixSyncCursor.kt.
 */
private const val TAG = "QACache"
