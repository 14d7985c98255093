/*
 * Loads one resource's asset store-field settings from bundled JSON when an AssetConfig is built
 * and exposes their store field list. Construction works out an index version, builds a relative
 * folder path, checks that the file exists, then reads and parses it into AssetCoreConfig. A
 * missing or empty file leaves the parsed config null, so assetStoreConfig then returns null.
 */
package com.oplus.oss.config

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.asset.AssetCoreConfig
import com.oplus.oss.config.index.StoreFieldConfig

private const val TAG = "AssetConfig"

// docID
const val KEY_DOC_ID : String = "docID"

// assetID
const val KEY_ASSET_ID : String = "assetID"

// fileType
const val KEY_FILE_TYPE : String = "fileType"

// preChunkID
const val KEY_PRE_CHUNK_ID : String = "preChunkID"

// fileName
const val KEY_FILE_NAME : String = "fileName"

//sha-256 hash
const val KEY_SHA_256 : String = "sha256"

//parsed
const val KEY_PARSED : String = "parsed"

class AssetConfig(val resource: String, val resourceId: Int) {

    private var config : AssetCoreConfig? = null

    init {
        init()
    }

    private fun init() {
        // Only internal resources get a looked-up index version; every other resource uses 0, so
        // its path is built from version 0.
        val indexVersion = if (ConfigManager.getInstance().isInternalResource(resource)) {
            ConfigUtils.getValidIndexVersion(resource, resourceId)
        } else { 0 }

        val path = ConfigUtils.genConfigFileRelativePath(indexVersion, resource)
        val fileName = ConfigUtils.getAssetConfigFileName()

        // The existence check comes before the read, so an absent file returns quietly with config
        // still null.
        if (!JsonFileReader.assetExists(ContextUtils.getAssets(), fileName, path)) { //配置文件不存在
            return
        }

        val assetConfigContent = JsonFileReader.readAssetFileAtPath(fileName, path)

        DmpLog.debug(TAG, "init, resource: $resource, path: $path, fileName: $fileName")
        if (assetConfigContent.isNullOrEmpty()) {
            return
        }

        config = GsonHelper.fromJson(assetConfigContent, AssetCoreConfig::class.java)
    }

    /**
     * The getter reads the parsed config on each access and is null whenever loading stopped
     * early.
     */
    val assetStoreConfig: List<StoreFieldConfig>? get() = config?.storeConfig
}
