/*
 * Holds the chunk field configuration lists that Gson reads from JSON, and builds lookup tables
 * over them. init() gives every chunkOn, searchOn and vectorOn entry one running index, stores
 * each entry in a sparse array under that index, and records a name-to-index map for each group.
 * The getters resolve a field name within one group to its index, then return either the entry or
 * the index. When the name is unknown they log an error and return null or INVALID_ID. init() must
 * run before any getter, because the lookup tables are lateinit and reading them earlier throws.
 */
package com.oplus.oss.config.chunk

import android.util.SparseArray
import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.ChunkSearchOnFieldConfig
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig
import com.oplus.oss.config.index.IFieldConfig

private const val TAG = "ChunkCoreConfig"

data class ChunkCoreConfig(
    @SerializedName("chunkOn")
    var chunkOn: List<ChunkOnFieldConfig>? = null,

    @SerializedName("vectorOn")
    var vectorOn: List<ChunkVectorOnFieldConfig>? = null,

    @SerializedName("searchOn")
    var searchOn: List<ChunkSearchOnFieldConfig>? = null,

    @SerializedName("supportContentLimit")
    var supportContentLimit: Int = -1,
) {
    /**
     * Keyed by the shared running index from init(), so indices are unique across all three
     * groups.
     */
    private lateinit var fieldConfigArray: SparseArray<IFieldConfig>
    // Field group key (5 = chunkOn, 6 = searchOn, 7 = vectorOn) -> field name -> field index
    private lateinit var fieldMap: MutableMap<Int, MutableMap<String, Int>>

    companion object {
        const val INVALID_ID = -1
        const val INVALID_MAX_LIMIT = -1
    }

    fun getFieldConfigArray(): SparseArray<IFieldConfig> {
        return fieldConfigArray
    }

    fun getChunkOnConfig(fieldName: String): ChunkOnFieldConfig? {
        val config = fieldMap[5]
        if (config == null) {
            DmpLog.error(TAG, "no chunkOn field,it's not legal")
            return null
        }

        val idx = config[fieldName] ?: run {
            DmpLog.error(TAG, "fieldName[$fieldName] has no store field config")
            return null
        }

        return fieldConfigArray[idx] as ChunkOnFieldConfig
    }

    fun getFieldConfig(field: Short): IFieldConfig? {
        // SparseArray returns null for an index that has no entry, for example INVALID_ID.
        return fieldConfigArray[field.toInt()]
    }

    fun getSearchOnConfig(fieldName: String): ChunkSearchOnFieldConfig? {
        val configs = fieldMap[6]
        if (configs == null) {
            DmpLog.error(TAG, "no searchOn field, it's not legal")
            return null
        }

        val idx = configs[fieldName] ?: run {
            DmpLog.error(TAG, "fieldName[$fieldName] has no searchOn field config")
            return null
        }

        return fieldConfigArray[idx] as? ChunkSearchOnFieldConfig
    }

    fun getSearchOnField(fieldName: String): Short {
        val config = fieldMap[6]
        if (config == null) {
            DmpLog.error(TAG, "no searchOn field,it's not legal")
            return INVALID_ID.toShort()
        }

        val idx = config[fieldName] ?: run {
            DmpLog.error(TAG, "fieldName[$fieldName] has no search field config")
            return INVALID_ID.toShort()
        }

        // Returns the global index, not a position within searchOn; for example, with two chunkOn
        // entries the first searchOn field yields 2.
        return idx.toShort()
    }

    fun getVectorOnConfig(fieldName: String): ChunkVectorOnFieldConfig? {
        val config = fieldMap[7]
        if (config == null) {
            DmpLog.error(TAG, "no vectorOn field, it's not legal")
            return null
        }

        val idx = config[fieldName] ?: run {
            DmpLog.error(TAG, "fieldName[$fieldName] has no vectorOn field config")
            return null
        }
        return fieldConfigArray[idx] as? ChunkVectorOnFieldConfig
    }

    /**
     * Replaces both tables, so a second call rebuilds them and renumbers each entry's fieldIndex
     * from 0.
     */
    fun init() {
        var idx = 0
        fieldConfigArray = SparseArray()
        fieldMap = linkedMapOf()

        val fieldMapConfig = linkedMapOf<String, Int>()
        chunkOn?.forEach {
            // Writes the index into the config object itself, so getters and callers see the same
            // number.
            it.fieldIndex = idx
            fieldConfigArray.put(it.fieldIndex, it)
            // If a name repeats within a group, the map keeps only the last index, while both
            // entries stay in the array.
            fieldMapConfig[it.fieldName] = it.fieldIndex
            idx++
        }
        fieldMap[5] = fieldMapConfig

        val searchOnMapConfig = linkedMapOf<String, Int>()
        searchOn?.forEach {
            it.fieldIndex = idx
            fieldConfigArray.put(it.fieldIndex, it)
            searchOnMapConfig[it.fieldName] = it.fieldIndex
            idx++
        }
        fieldMap[6] = searchOnMapConfig

        val vectorOnMapConfig = linkedMapOf<String, Int>()
        vectorOn?.forEach {
            it.fieldIndex = idx
            fieldConfigArray.put(it.fieldIndex, it)
            vectorOnMapConfig[it.fieldName] = it.fieldIndex
            idx++
        }
        fieldMap[7] = vectorOnMapConfig
    }

    /**
     * Only chunkOn is required; a null or empty searchOn or vectorOn list still counts as valid.
     */
    fun isValid(): Boolean {
        return !chunkOn.isNullOrEmpty()
    }
}
