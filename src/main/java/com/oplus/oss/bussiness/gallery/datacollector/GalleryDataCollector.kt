/*
 * Drops records from the parent collector's read whose joined _data, tags and ocr values are
 * unchanged since an earlier read, but only during "updateWork" and "addWork". An LRU map from
 * each record's identification to that hash remembers what was passed on. It is bounded at
 * MAX_CACHE_SIZE and locked on itself, and removeCache and clearCache forget entries so those
 * records pass again. Other works get the set unfiltered, and query or cast failures yield null.
 */
package com.oplus.oss.bussiness.gallery.datacollector

import android.util.LruCache
import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataSet
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.exception.ExternalCommException

class GalleryDataCollector(resourceId: Int) : AbstractDataCollector(resourceId) {
    companion object {
        private const val TAG = "GalleryDataCollector"
        private const val MAX_CACHE_SIZE = 1000
        private val HASH_FIELD = listOf(
            "_data",
            "tags",
            "ocr",
        )
    }
    
    private val lruCache = LruCache<Int, Int>(MAX_CACHE_SIZE)
    
    private val supportWorks = listOf(
        "updateWork",
        "addWork",
    )
    
    /**
     * Joins the three fields with joinToString's default ", " separator, and a missing value
     * becomes an empty string: for example _data "a", no tags and ocr "x" hash the text "a, , x".
     */
    private fun getHashCode(item: ResourceRecord): Int {
        return HASH_FIELD.joinToString { key ->
            item.getSourceValue(key)?.toString() ?: ""
        }.hashCode()
    }
    
    fun removeCache(key: Int) {
        synchronized(lruCache) {
            lruCache.remove(key)
        }
    }
    
    fun clearCache() {
        synchronized(lruCache) {
            lruCache.evictAll()
        }
    }
    
    override fun collectOnReadData(): DataSet<ResourceRecord>? {
        return try {
            val dataSet = super.collectOnReadData() as GeneralDataCache
            // A null work name becomes "", which matches neither supported work, so the set is
            // returned unfiltered.
            val workName = mWorkName ?: ""
            // 目前只在 update 和 add 时处理缓存过滤
            if (!supportWorks.contains(workName)) {
                DmpLog.wtf(TAG, "$workName ignore cache")
                return dataSet
            }
            val ignoreList = mutableListOf<Int>()
            dataSet.keyArray.let {
                repeat(it.size()) { i ->
                    val itemKey = it.keyAt(i)
                    val item = dataSet.get(it.valueAt(i))
                    if (item == null) {
                        DmpLog.report(TAG, "fail to find key")
                        return@repeat
                    }
                    val key = item.getIdentification()
                    var hashCode = getHashCode(item)
                    synchronized(lruCache) {
                        val cacheHashCode = lruCache[key]
                        // A first sighting or a changed hash stores the new hash and keeps the
                        // record, while an equal hash queues it for removal. For example, id 7
                        // with hash 42 passes once, then is dropped on each later read until its
                        // fields or its cache entry change.
                        if (cacheHashCode == null || cacheHashCode != hashCode) {
                            lruCache.put(key, hashCode)
                        } else {
                            ignoreList += key
                        }
                    }
                }
            }
            // Logs the set size before removals, the skipped count and the cache size.
            DmpLog.debug("$TAG", "gallery collect data [${dataSet.size()}|${ignoreList.size}|${lruCache.size()}]")
            ignoreList.forEach {
                dataSet.removeKey(it)
            }
            dataSet
        } catch (e: ExternalCommException) {
            DmpLog.error(TAG, "query gallery error, and ignore")
            null
        } catch (e: ClassCastException) {
            DmpLog.report(TAG, "class cast error")
            null
        }
    }
    
}
