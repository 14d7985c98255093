/*
 * Keeps one shared address character trie, built from the non-empty locationCom values in the
 * gallery database. It persists the trie in SharedPreferences as a serialized string plus a
 * timestamp version. loadTrie is the entry point: with no stored version it builds and saves
 * through initTrie; otherwise it deserializes only when the stored version is newer than the last
 * one seen. The trie sits in the companion, while version checks run under the instance lock of
 * the singleton.
 */
package com.oplus.oss.bussiness.gallery.location

import android.content.Context
import android.content.SharedPreferences
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * 地址前缀树存储辅助类
 * <p>
 * 用于地址补全功能的存储管理，包括：
 * - 地址前缀树的序列化存储到SharedPreferences
 * - 地址前缀树的加载和初始化构建
 * - 保存版本的跟踪和管理
 * - 数据库地址数据的查询和加载
 */
class AddressTrieStorage private constructor(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE)
    private val resourceId = ConfigManager.getInstance().getResourceId("gallery")
    /**
     * Version this instance last loaded or saved; -1 means none yet, so any stored timestamp
     * counts as newer and forces one deserialization.
     */
    private var lastSaveVersion: Long = -1

    companion object {
        private const val TAG = "TrieStorageHelper"
        private const val DATA_NAME = "CharAddressTrieStorage"
        private const val TRIE_DATA = "trie_data"
        private const val SAVE_VERSION = "save_version"

        /**
         * Trie returned by loadTrie; starts empty, is replaced by saveTrie or by initTrie on an
         * empty database, and is filled in place by deserialize.
         */
        private var trie: AddressCharTrie = AddressCharTrie()

        @Volatile
        private var mTrieStorageHelper: AddressTrieStorage? = null

        /**
         * 获取实例，等同于 getOrCreate(context)。
         *
         * @param context 上下文对象
         * @return 单例实例
         */
        @JvmStatic
        fun obtain(context: Context): AddressTrieStorage {
            return getOrCreate(context)
        }

        /**
         * 获取或创建单例实例
         * 
         * @param context 上下文对象
         * @return AddressTrieStorage实例
         */
        @JvmStatic
        fun getOrCreate(context: Context): AddressTrieStorage {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check stops two racing callers from both constructing one.
            return mTrieStorageHelper ?: synchronized(this) {
                // Keeping the application context stops the long-lived singleton from holding the
                // caller's possibly short-lived context.
                mTrieStorageHelper ?: AddressTrieStorage(context.applicationContext).also { 
                    mTrieStorageHelper = it 
                }
            }
        }
    }

    /**
     * 清除所有存储数据
     */
    fun clear() {
        // With both keys gone getSaveVersion returns -1, so the next loadTrie rebuilds from the
        // database through initTrie.
        synchronized(this) {
            preferences.edit()
                .remove(TRIE_DATA)
                .remove(SAVE_VERSION)
                .apply()
        }
    }

    /**
     * 从数据库加载所有地址数据
     * 
     * @return 所有非空地址的集合
     */
    fun loadAllLocations(): Set<String> {
        val allLocations: MutableSet<String> = HashSet()
        try {
            // 查询所有有效的地址字段
            val db = DatabaseManager.getInstance().queryMetaByName(
                resourceId, 
                "SELECT locationCom FROM metainfo WHERE valid = 1 AND locationCom IS NOT NULL AND locationCom != '' ORDER BY docID"
            ) ?: return allLocations
            
            // use closes the cursor even if reading throws; the catch then returns whatever was
            // collected before the failure.
            db.use {
                if (it.count > 0) {
                    DmpLog.debug(TAG, "getAllLocation, cursor count: ${it.count}")
                    // 获取locationCom字段的索引，用于后续访问
                    val columnIndex = it.getColumnIndex("locationCom")
                    
                    // 遍历结果集，读取每条文件对应的地址数据
                    while (it.moveToNext()) {
                        // 根据列索引获取字段值
                        val fieldValue = it.getString(columnIndex)
                        if (!fieldValue.isNullOrEmpty()) {
                            allLocations.add(fieldValue)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            DmpLog.error(TAG, "getAllLocation exception: ${e.message}")
        }
        return allLocations
    }

    /**
     * 初始化前缀树
     *
     * @return 是否初始化成功
     */
    fun initTrie(): Boolean {
        val startTime = System.currentTimeMillis()
        val saveVersion = getSaveVersion()
        // Stored data already exists; reading it into memory is left to loadTrie, so the shared
        // trie is not touched here.
        if (saveVersion > 0) {
            return true
        }
        
        val allLocations = loadAllLocations()
        // Nothing is saved here, so the version stays -1 and every later loadTrie queries the
        // database again until addresses appear.
        if (allLocations.isEmpty()) {
            trie = AddressCharTrie()
            return true
        }
        
        val newTrie = AddressCharTrie()
        newTrie.addAddresses(allLocations)
        // saveTrie also installs newTrie as the shared trie and records its version, so the
        // following loadTrie does not deserialize it again.
        val success = saveTrie(newTrie)
        
        val endTime = System.currentTimeMillis()
        DmpLog.debug(TAG, "initTire cost: ${endTime - startTime}")
        return success
    }

    /**
     * 获取保存版本
     *
     * @return 上次保存的前缀树数据的版本号
     */
    fun getSaveVersion(): Long {
        synchronized(this) {
            return preferences.getLong(SAVE_VERSION, -1L)
        }
    }

    /**
     * 加载地址前缀树
     * <p>
     * 加载逻辑说明：
     * 1. 如果尚无保存版本，则从数据库初始化构建
     * 2. 如果存储版本号高于上次加载的版本号，则从SharedPreferences加载
     *
     * @return 当前的地址前缀树实例
     */
    fun loadTrie(): AddressCharTrie {
        val startTime = System.currentTimeMillis()
        synchronized(this) {
            val saveVersion = getSaveVersion()
            DmpLog.debug(TAG, "[loadTrie] savedVersion: $saveVersion, lastSaveVersion: $lastSaveVersion")

            // -1 is the getLong default, meaning nothing stored; saveTrie, reached through
            // initTrie, locks this same monitor again, which the JVM allows.
            if (saveVersion < 0) {
                initTrie()
            } else if (saveVersion > lastSaveVersion) {
                val json = preferences.getString(TRIE_DATA, null)
                if (!json.isNullOrEmpty()) {
                    trie.deserialize(json)
                }
                // Set even when the stored string is missing or empty, so that version is not
                // checked again.
                lastSaveVersion = saveVersion
            }

            return trie
        }
    }

    /**
     * 保存地址前缀树
     * <p>
     * 将前缀树序列化为字符串保存，并以当前时间戳作为版本号。
     *
     * @param trie 前缀树，包含地址数据
     * @return 保存是否成功
     */
    fun saveTrie(trie: AddressCharTrie): Boolean {
        return synchronized(this) {
            try {
                // Serialized before anything is written, so a throwing serialize leaves stored
                // data and the shared trie unchanged and returns false.
                val tirieString = trie.serialize()
                val createTime = System.currentTimeMillis()
                // apply writes to disk in the background, but the new values are visible to
                // getSaveVersion and getString at once.
                preferences
                    .edit()
                    .putString(TRIE_DATA, tirieString)
                    .putLong(SAVE_VERSION, createTime)
                    .apply()
                AddressTrieStorage.trie = trie
                lastSaveVersion = createTime
                true
            } catch (e: Exception) {
                DmpLog.error(TAG, "saveTrie exception: ${e.message}")
                false
            }
        }
    }
}
