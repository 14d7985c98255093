/*
 * Hands out increasing integer ids for each resource id, seeded from
 * ChunkInfoTableAdapter.getMaxAssetId. The map of counters is created lazily, and a resource's
 * counter is seeded on its first nextValue call. reset re-seeds only counters that already exist.
 */
package com.oplus.oss.enginecore.storageengine

import android.util.SparseArray
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import java.util.concurrent.atomic.AtomicInteger

object CounterCache {
    private val counters = lazy { createCounters() }

    fun createCounters(): SparseArray<AtomicInteger> {
        return SparseArray()
    }

    fun getCounters(): SparseArray<AtomicInteger> {
        return counters.value
    }

    /**
     * 初始化Counter
     */
    @Synchronized
    fun initCounter(resourceId: Int) {
        getCounters().put(
            resourceId,
            AtomicInteger(ChunkInfoTableAdapter.getMaxAssetId(resourceId))
        )
    }

    @Synchronized
    fun nextValue(resourceId: Int): Int {
        val value = getCounters().get(resourceId)
        val currentValue = value ?: run {
            initCounter(resourceId)
            getCounters().get(resourceId)
        }
        // The increment comes before the return, so a seed of 41 makes the first id 42.
        return currentValue.addAndGet(1)
    }

    fun reset(resourceId: Int) {
        if (getCounters().get(resourceId) == null) {
            return
        }
        getCounters().get(resourceId).set(ChunkInfoTableAdapter.getMaxAssetId(resourceId))
    }
}
