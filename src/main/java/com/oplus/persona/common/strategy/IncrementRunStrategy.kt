/*
 * Decides whether to go on by comparing a queried item count against a trigger threshold. Both
 * values are read from the run params, with defaults of -1 and 1.
 */
package com.oplus.persona.common.strategy

import androidx.annotation.Keep
import com.oplus.persona.common.log.PsnLog

/**
 * 根据传入的数量决定是否进行流程
 * query_count:查询到到数量 <br>
 * trigger_count: 触发执行的最小数量
 */
@Keep
class IncrementRunStrategy(
    override var name: String,
    override var configPackage: Map<String, Any?>? = null
) : Strategy {

    companion object {
        const val TAG = "IncrementRunStrategy"
        const val RUN_PARAM_QUERY_DATA_COUNT = "query_count"
        const val CONFIG_KEY_INCREMENT_COUNT = "trigger_count"
        const val DEFAULT_TRIGGER_PHOTO_ALBUM_CARD_DATA_COUNT = 1
        const val DEFAULT_RUN_PARAM_QUERY_DATA_COUNT = -1
    }

    override suspend fun run(params: Map<String, Any?>?): Boolean {
        // With no params there is nothing to compare, so the strategy fails outright.
        if (params == null) {
            PsnLog.e(TAG, "run: params is null")
            return false
        }
        // The default of -1 is below the default threshold of 1, so a missing or unreadable count
        // makes the check fail.
        var queryCount = DEFAULT_RUN_PARAM_QUERY_DATA_COUNT
        kotlin.runCatching {
            val value = params[RUN_PARAM_QUERY_DATA_COUNT]
            if (value is String) {
                // Numeric strings are parsed. Text such as "abc" throws NumberFormatException,
                // which onFailure logs while queryCount keeps its earlier value.
                queryCount = value.toInt()
            } else if (value !is Int) {
                PsnLog.e("takeParam", "null or unSupport type: ${value?.javaClass}, use default value")
            } else {
                queryCount = value
            }
        }.onFailure {
            PsnLog.e(
                "takeParam",
                "String:${params[RUN_PARAM_QUERY_DATA_COUNT]} to ${Int::class.javaObjectType.simpleName} failed, use default value"
            )
        }
        var triggerCount = DEFAULT_TRIGGER_PHOTO_ALBUM_CARD_DATA_COUNT
        kotlin.runCatching {
            val value = params[CONFIG_KEY_INCREMENT_COUNT]
            if (value is String) {
                triggerCount = value.toInt()
            } else if (value !is Int) {
                PsnLog.e("takeParam", "null or unSupport type: ${value?.javaClass}, use default value")
            } else {
                triggerCount = value
            }
        }.onFailure {
            PsnLog.e(
                "takeParam",
                "String:${params[CONFIG_KEY_INCREMENT_COUNT]} to ${Int::class.javaObjectType.simpleName} failed, use default value"
            )
        }

        PsnLog.d(TAG, "process inc data scan:query card count:$queryCount, triggerCount=$triggerCount")
        // Example: query_count "5" with trigger_count 3 returns true. With no query_count, -1 >= 1
        // is false.
        return queryCount >= triggerCount
    }
}
