/*
 * Loads one resource's chunk settings from bundled JSON into ChunkCoreConfig and wraps lookups on
 * it with fallback values. Construction finds the index version and path as AssetConfig does, then
 * reads the file without an existence check and parses it. After parsing it calls the config's own
 * init() before any lookup runs. A config can also be swapped in through setCoreConfig, which does
 * not run init(); initConfig runs it for whatever config is current. When no config is loaded,
 * lookups return null, -1 or an empty SparseArray.
 */
package com.oplus.oss.config

import android.util.SparseArray
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.chunk.ChunkCoreConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.ChunkSearchOnFieldConfig
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig
import com.oplus.oss.config.index.IFieldConfig

private const val TAG = "ChunkConfig"

class ChunkConfig(val resource: String, val resourceId: Int) {

    private var config : ChunkCoreConfig? = null

    init {
        init()
    }

    private fun init() {
        val indexVersion = if (ConfigManager.getInstance().isInternalResource(resource)) {
            ConfigUtils.getValidIndexVersion(resource, resourceId)
        } else { 0 }

        val path = ConfigUtils.genConfigFileRelativePath(indexVersion, resource)
        val fileName = ConfigUtils.genChunkConfigFileName()
        val content = JsonFileReader.readAssetFileAtPath(fileName, path)

        DmpLog.info(TAG, "init, resource: $resource, path: $path, fileName: $fileName")
        // A null or empty read leaves config null, so isValid() is false and every lookup uses its
        // fallback.
        if (content.isNullOrEmpty()) {
            // chunk配置文件不存在
            return
        }

        config = GsonHelper.fromJson(content, ChunkCoreConfig::class.java)
        config?.init()

        DmpLog.debug(TAG, "ChunkCoreConfig: $config")
    }

    fun initConfig() {
        config?.init()
    }

    /**
     * This is stricter than isValid(): it needs a parsed config with a non-empty chunkOn list, so
     * a config with an empty or null list gives false.
     */
    fun valid(): Boolean{
        return chunkOnConfigs?.isNotEmpty() ?: false
    }

    fun isValid(): Boolean {
        return config != null
    }

    fun setCoreConfig(coreConfig: ChunkCoreConfig) {
        this.config = coreConfig
    }

    fun getChunkOnFieldConfig(fieldName: String): ChunkOnFieldConfig? {
        return config?.getChunkOnConfig(fieldName)
    }

    fun getFieldConfig(field: Short): IFieldConfig? {
        return config?.getFieldConfig(field)
    }

    /**
     * With no config this gives a new, empty SparseArray rather than null, so callers can iterate
     * without a null check.
     */
    fun getFieldConfigArray(): SparseArray<IFieldConfig> {
        return config?.getFieldConfigArray() ?: SparseArray()
    }

    /**
     * -1 means no search-on field was found, or no config is loaded.
     */
    fun getSearchOnField(fieldName: String): Short {
        return config?.getSearchOnField(fieldName) ?: -1
    }

    fun getSupportContentLimit(): Int {
        return config?.supportContentLimit ?: -1
    }

    val chunkOnConfigs: List<ChunkOnFieldConfig>? get() = config?.chunkOn

    val searchOnConfigs: List<ChunkSearchOnFieldConfig>? get() = config?.searchOn

    val vectorOnConfigs: List<ChunkVectorOnFieldConfig>? get() = config?.vectorOn
}
