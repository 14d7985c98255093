/*
 * Holds a private ConcurrentHashMap of Any to Any that is created only when cacheMap is first
 * read.
 */
package com.oplus.persona.common.aibase

import java.util.concurrent.ConcurrentHashMap

open class ConcurrentCache<K> {
    companion object {
        private fun createMap(): ConcurrentHashMap<Any, Any> {
            return ConcurrentHashMap()
        }
    }

    private val cacheMap: Lazy<ConcurrentHashMap<Any, Any>> = lazy { createMap() }
}
