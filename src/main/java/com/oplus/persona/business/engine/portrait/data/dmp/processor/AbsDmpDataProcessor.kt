/*
 * Turns raw rows (maps of field name to string value) from one named source into a SourceData of
 * per-field value lists. buildSourceData drops repeated "identification" values, keeps rows the
 * subclass's isValid accepts and keeps only the last sumLimit of them. It then runs each value
 * through transformValue and masks text columns. Only projection columns from the source's columns
 * provider reach the result. Subclasses supply the source name and the row filter, and may
 * override transformValue.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

import com.oplus.persona.ability.algorithm.genpersonaability.data.FieldValues
import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider.ColumnsProviderFactory
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.SensitiveTextMasker

/**
 * dmp-data处理
 *
 */
abstract class AbsDmpDataProcessor {

    /**
     * Gives the JVM getter of this lazy property its own name so it cannot collide with the public
     * getSumLimit().
     */
    @get:JvmName("sumLimitLazy")
    private val sumLimit: Int by lazy { readSingleSumLimit() }

    fun getSumLimit(): Int {
        return sumLimit
    }

    abstract fun getSourceName(): String

    abstract fun isValid(item: HashMap<String, String>): Boolean

    open fun transformValue(fieldName: String, value: String): String {
        return value
    }

    /**
     * Returns null only for an empty input list; otherwise a SourceData is returned even if every
     * row is filtered out.
     */
    fun buildSourceData(originalDataList: List<HashMap<String, String>>): SourceData? {
        if (originalDataList.isEmpty()) return null

        val dataMap = linkedMapOf<String, MutableList<String>>()
        val existIdSet = linkedSetOf<String>()

        val sourceName = getSourceName()
        val provider = ColumnsProviderFactory.createColumnsProvider(sourceName)
        val textColumns = provider.getTextColumns()
        val projectionColumns = provider.getProjectionColumns()

        // keep only the first item for each identification
        val uniqueList = originalDataList.filter { existIdSet.add(it["identification"]!!) }
        // Validity is checked after deduplication, so a later valid duplicate of an invalid first
        // row stays dropped. With a limit of 1000 and 1500 valid rows, rows 501 to 1500 are kept.
        val filteredList = uniqueList.filter { isValid(it) }.takeLast(getSumLimit())

        PsnLog.info("AbsDmpDataProcessor", "$this filteredList:${filteredList.size}")
        // Values are appended in row order, so index i of each list matches the same row only when
        // all rows carry the same fields.
        filteredList.forEach { map ->
            map.forEach { (field, value) ->
                dataMap.getOrPut(field) { mutableListOf() }
                    .add(
                        transformValue(field, value).let {
                            // Masking runs on the already transformed value.
                            if (field in textColumns) {
                                SensitiveTextMasker.maskSensitiveText(it)
                            } else {
                                it
                            }
                        }
                    )
            }
        }

        // If every row was filtered out, the docID still comes from the first input row.
        val refMap = if (filteredList.isNotEmpty()) filteredList.first() else originalDataList.first()
        // A missing docID gives -1, and a non-numeric one throws NumberFormatException.
        val docId = refMap["docID"]?.toLong() ?: -1L

        // The linked map keeps fields in order of first appearance, and fields outside
        // projectionColumns are discarded.
        return SourceData(sourceName, mutableListOf(), docId).apply {
            dataMap.forEach { field, values ->
                if (field in projectionColumns) {
                    dataList.add(FieldValues(field, values))
                }
            }
        }
    }

    companion object {

        private fun readSingleSumLimit(): Int {
            val defaultValue = 1000
            // With no engine config, the limit is 1000.
            val config = EngineConfigManager.findEngineConfig(EngineType.USER_PORTRAIT_ENGINE.engineId) ?: return defaultValue
            return runCatching {
                val extras = config.extras ?: return@runCatching defaultValue
                // the limit may be configured as a String or an Int, anything else falls back to the default
                try {
                    // For example, "500" and 500 both give 500; "abc" throws, is caught below and
                    // gives 1000; null or a Long also gives 1000.
                    when (val param = extras["singleSumLimit"]) {
                        is String -> param.toInt()
                        is Int -> param
                        else -> {
                            PsnLog.warn(
                                "takeParam",
                                "get singleSumLimit null or unSupport type: ${param?.javaClass}, use default value"
                            )
                            defaultValue
                        }
                    }
                } catch (e: Throwable) {
                    PsnLog.warn(
                        "takeParam",
                        "get singleSumLimit String:${extras["singleSumLimit"]} to " +
                            "${Int::class.javaObjectType.simpleName} failed, use default value"
                    )
                    defaultValue
                }
            }
                .onFailure {
                    PsnLog.error("${config.engineId}-EngineConfig", "getExtraConfig: singleSumLimit error", it)
                }
                .getOrDefault(defaultValue)
        }
    }
}
