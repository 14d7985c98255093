/*
 * Hands out increasing integers per user from two counters, one seeded from
 * ChunkInfoTableAdapter.getMaxChunkId and the other from ChunkInvListTableAdapter.getMaxAddress.
 * On a user's first request, either next-sequence method seeds both counters and then increments,
 * so the first value returned is the stored maximum plus one. resetCounters reloads both values
 * from the tables, but only for a user already seeded.
 */
package com.oplus.oss.enginecore.storageengine

import android.util.SparseArray
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInvListTableAdapter
import java.util.concurrent.atomic.AtomicInteger

object SequenceCounters {

    val primaryCounters by lazy { createPrimaryCounters() }
    val secondaryCounters by lazy { createSecondaryCounters() }

    private fun createPrimaryCounters(): SparseArray<AtomicInteger> {
        return SparseArray()
    }

    private fun createSecondaryCounters(): SparseArray<AtomicInteger> {
        return SparseArray()
    }

    @Synchronized
    fun initCounters(userId: Int) {
        val primaryMaxChunkId: Int = ChunkInfoTableAdapter.getMaxChunkId(userId)
        primaryCounters.put(userId, AtomicInteger(primaryMaxChunkId))

        val secondaryMaxChunkId: Int = ChunkInvListTableAdapter.getMaxAddress(userId)
        secondaryCounters.put(userId, AtomicInteger(secondaryMaxChunkId))
    }

    @Synchronized
    fun nextPrimarySequence(userId: Int): Int {
        // A missing counter seeds both; e.g. a stored maximum of 41 makes this call return 42.
        val primaryCounter = primaryCounters.get(userId) ?: run {
            initCounters(userId)
            primaryCounters.get(userId)
        }
        return primaryCounter.addAndGet(1)
    }

    @Synchronized
    fun nextSecondarySequence(userId: Int): Int {
        // Seeding here also resets the primary counter, because initCounters always writes both
        // maps.
        val secondaryCounter = secondaryCounters.get(userId) ?: run {
            initCounters(userId)
            secondaryCounters.get(userId)
        }
        return secondaryCounter.addAndGet(1)
    }

    /**
     * This method is not synchronized; it checks only the primary map and relies on initCounters
     * having filled the secondary map at the same time.
     */
    fun resetCounters(userId: Int) {
        if (primaryCounters.get(userId) == null) return
        primaryCounters.get(userId).set(ChunkInfoTableAdapter.getMaxChunkId(userId))
        secondaryCounters.get(userId).set(ChunkInvListTableAdapter.getMaxAddress(userId))
    }
}
