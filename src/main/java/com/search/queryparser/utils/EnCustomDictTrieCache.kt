/*
 * Saves the trie's JSON form in private SharedPreferences, together with a timestamp that serves
 * as the cache version, and restores it from there. Every call looks up the preferences again
 * through ContextUtils and returns a failure value when no context is set. loadTrie accepts stored
 * data only when the version is positive, and on success it replaces the given trie's root. Each
 * save rewrites the whole tree, so it must be called again after incremental changes. All public
 * methods lock this single instance, which is separate from the trie's own lock.
 */
package com.search.queryparser.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 英文自定义词典Trie树SharedPreferences缓存类
 * 用于将EnCustomDictTrie数据序列化为JSON并缓存到SharedPreferences，
 * 支持增量更新（修改本地Trie树 → 重新缓存）。
 */
class EnCustomDictTrieCache private constructor() {

    companion object {
        private const val TAG = "EnCustomDictTrieCache"
        private const val SP_NAME = "EnCustomDictTrieCache"
        private const val KEY_TRIE_JSON = "trie_json"
        private const val KEY_CACHE_VERSION = "cache_version"

        /**
         * Created once and returned by every getInstance call.
         */
        private val instance = EnCustomDictTrieCache()

        @JvmStatic
        fun getInstance(): EnCustomDictTrieCache = instance
    }

    /**
     * 获取SharedPreferences，每次从ContextUtils.getContext()获取
     *
     * @return SharedPreferences，context为null时返回null
     */
    private fun getSharedPreferences(): SharedPreferences? {
        // Looked up fresh each time, so calls made before a context is available simply fail.
        val context = ContextUtils.getContext()
        return context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 将整棵Trie树序列化为JSON并存入SharedPreferences，同时写入缓存版本号
     *
     * @param trie 要缓存的EnCustomDictTrie实例
     * @return 是否成功
     */
    @Synchronized
    fun saveTrie(trie: EnCustomDictTrie): Boolean {
        val prefs = getSharedPreferences()
        if (prefs == null) {
            QpLog.e(TAG, "[saveTrie] SharedPreferences is null, context not initialized")
            return false
        }

        return try {
            // toJson runs under the trie's lock, so the snapshot is consistent even while other
            // threads keep editing the trie.
            val json = trie.toJson()
            if (json.isEmpty()) {
                QpLog.e(TAG, "[saveTrie] serialized json is empty")
                return false
            }
            // The current time in milliseconds serves as the version, so it is positive on any
            // normal clock. apply updates the in-memory preferences right away and writes them to
            // disk in the background.
            val version = System.currentTimeMillis()
            prefs.edit()
                .putString(KEY_TRIE_JSON, json)
                .putLong(KEY_CACHE_VERSION, version)
                .apply()
            true
        } catch (e: Exception) {
            QpLog.e(TAG, "[saveTrie] failed: ${e.message}")
            false
        }
    }

    /**
     * 从SharedPreferences读取JSON并反序列化到传入的EnCustomDictTrie实例
     *
     * @param trie 目标EnCustomDictTrie实例，数据将填充到该实例中
     * @return 是否成功
     */
    @Synchronized
    fun loadTrie(trie: EnCustomDictTrie): Boolean {
        val prefs = getSharedPreferences()
        if (prefs == null) {
            QpLog.e(TAG, "[loadTrie] SharedPreferences is null")
            return false
        }

        return try {
            val json = prefs.getString(KEY_TRIE_JSON, null)
            if (json.isNullOrEmpty()) {
                QpLog.d(TAG, "[loadTrie] no cached data found")
                return false
            }

            // 缓存版本号无效时清除缓存
            val version = prefs.getLong(KEY_CACHE_VERSION, 0L)
            // A JSON value with no positive version stored beside it is treated as invalid and
            // removed; clearCache can be called here because the lock is re-entrant.
            if (version <= 0L) {
                QpLog.w(TAG, "[loadTrie] invalid cache version: $version, clearing cache")
                clearCache()
                return false
            }

            // On a failed parse the trie keeps its current data, because fromJson assigns a new
            // root only on success.
            val result = trie.fromJson(json)
            if (result) {
                QpLog.d(TAG, "[loadTrie] success")
            } else {
                QpLog.e(TAG, "[loadTrie] failed to deserialize trie")
            }
            result
        } catch (e: Exception) {
            QpLog.e(TAG, "[loadTrie] Exception: ${e.message}")
            false
        }
    }

    /**
     * 返回当前缓存的Trie树JSON字符串长度
     *
     * @return JSON字符串长度，无缓存返回-1
     */
    @Synchronized
    fun getCacheSize(): Int {
        val prefs = getSharedPreferences()
        if (prefs == null) return -1
        val json = prefs.getString(KEY_TRIE_JSON, null)
        // This is the number of UTF-16 characters in the stored JSON, not its size in bytes; -1
        // covers both a missing context and no saved data.
        return json?.length ?: -1
    }

    /**
     * 返回缓存建立时间戳（System.currentTimeMillis），无缓存返回0
     *
     * 当通过getInstance()获取的单例中的Trie数据被增量更新后，
     * 需要调用saveTrie()重新缓存以更新此版本号。
     *
     * @return 缓存建立时的系统时间戳，0表示无缓存
     */
    @Synchronized
    fun getCacheVersion(): Long {
        val prefs = getSharedPreferences()
        if (prefs == null) return 0L
        // 0 means either no context or no version ever saved.
        return prefs.getLong(KEY_CACHE_VERSION, 0L)
    }

    /**
     * 清除SharedPreferences中所有缓存数据
     *
     * @return 是否成功
     */
    @Synchronized
    fun clearCache(): Boolean {
        val prefs = getSharedPreferences()
        if (prefs == null) {
            QpLog.e(TAG, "[clearCache] SharedPreferences is null, context not initialized")
            return false
        }

        return try {
            // Both keys are removed in one edit, so the JSON and its version are never left out of
            // step by this call.
            prefs.edit()
                .remove(KEY_TRIE_JSON)
                .remove(KEY_CACHE_VERSION)
                .apply()
            QpLog.d(TAG, "[clearCache] success")
            true
        } catch (e: Exception) {
            QpLog.e(TAG, "[clearCache] failed: ${e.message}")
            false
        }
    }

    /**
     * 是否有缓存数据
     *
     * @return 是否有有效缓存（存在JSON且版本号有效）
     */
    @Synchronized
    fun hasCache(): Boolean {
        val prefs = getSharedPreferences()
        if (prefs == null) return false
        val version = prefs.getLong(KEY_CACHE_VERSION, 0L)
        // This checks only that data is present, so a true result does not guarantee loadTrie will
        // parse it.
        return prefs.contains(KEY_TRIE_JSON) && version > 0L
    }
}
