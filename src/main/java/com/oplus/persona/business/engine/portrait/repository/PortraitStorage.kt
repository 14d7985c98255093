/*
 * Hands out one MMKV store per user id, opened in multi-process mode and cached for reuse.
 */
package com.oplus.persona.business.engine.portrait.repository

import com.tencent.mmkv.MMKV

/**
 * 本地存储job执行结果逻辑处理
 */
object PortraitStorage {

    private val storeCache = HashMap<String, MMKV>()

    /**
     * Synchronized because the cache is a plain HashMap that all callers share.
     */
    @Synchronized
    fun getStore(userId: String): MMKV {
        return storeCache[userId]
            ?: MMKV.mmkvWithID("user_portrait_$userId", MMKV.MULTI_PROCESS_MODE)
                .also { storeCache[userId] = it }
    }

}
