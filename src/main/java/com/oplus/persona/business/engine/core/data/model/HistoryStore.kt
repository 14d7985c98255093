/*
 * Suspending key-value contract whose save reports success and whose load returns the value stored
 * under a key.
 */
package com.oplus.persona.business.engine.core.data.model

interface HistoryStore<in I, R> {
    suspend fun save(key: I, value: R): Boolean

    suspend fun load(key: I): R
}
