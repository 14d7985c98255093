package com.oplus.oss.common.eventtrack

import android.annotation.SuppressLint
import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val TAG = "AIAskEvent"

var lastQueryId: String? = null
var lastCardType: String? = null
var lastCardStatus: String? = null

/**
 * Any uncaught failure in eventScope is logged and also reported as an ExceptionEvent.
 */
private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val msg = "An exception occurred In $TAG: $exception"
        DmpLog.errorWithThrowable(TAG, msg, exception)
        AIAskEvent.traceEvent(AIAskEvent.ExceptionEvent("", msg, -1))
    }
}
var eventTag = ""
/**
 * SupervisorJob keeps one failed trace coroutine from cancelling the scope or the other
 * coroutines.
 */
val eventScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

var sessionId = ""

var searchSource: String = ""

fun flushIfPending() {
    // The daily task recommendation is traced only when extraInfo holds something.
    if (AIAskEvent.extraInfo.isEmpty()) return
    AIAskEvent.traceDailyTaskRecommend()
}

@SuppressLint("Range")
fun queryMemoryIds(dbIndex: Int, docIdList: List<String>): String {
    val memoryIds = StringBuilder()
    try {
        // Each doc id gets its own "?" and is bound in order from the array, so no id is written
        // into the SQL text.
        DatabaseHelper.getHelper(dbIndex).getDatabase().rawQuery(
            buildMemoryIdQuery(docIdList),
            docIdList.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A comma goes only between values, e.g. "a,b,c".
                if (memoryIds.isNotEmpty()) {
                    memoryIds.append(",")
                }
                val columnIndex = cursor.getColumnIndex("memoryIdCom")
                memoryIds.append(cursor.getString(columnIndex))
            }
        }
    } catch (e: Exception) {
        return "not support, exception $e"
    }
    return memoryIds.toString()
}

/**
 * Formats the search params as "{key=value,...}", leaving out the internal request keys.
 */
fun formatSearchParams(params: Bundle?): String {
    try {
        // Keys are removed from a clone, so the caller's Bundle is unchanged. Null or empty params
        // give "{}".
        val bundle = (params?.clone() as? Bundle)
            ?.takeUnless { it.isEmpty }
            ?.apply {
                remove("caller")
                remove("queryId")
                remove("probeRound")
                remove("queryIdList")
                remove("noOcrAccess")
                remove("userQueryIntent")
                remove("preferScope")
                remove("highlightQueryKey")
                remove("requestFrame")
                remove("recommendAttribute")
            }
        return buildString {
            append("{")
            bundle?.keySet()?.forEach { key ->
                append("$key=${bundle.get(key)},")
            }
            // This drops the trailing comma: "{a=1,b=2,}" becomes "{a=1,b=2}".
            if (isNotEmpty() && last() == ',') {
                setLength(length - 1)
            }
            append("}")
        }
    } catch (e: Exception) {
        DmpLog.error(TAG, "Error in getQueryScope: ${e.message}")
        return ""
    }
}

private fun buildMemoryIdQuery(docIdList: List<String>): String {
    return "SELECT memoryIdCom FROM metainfo WHERE docID in (" + docIdList.joinToString(", ") { "?" } + ") AND valid = 1"
}

/**
 * Keeps only the first and the last two query ids when there are more than three.
 */
fun trimQueryIdList(queryIdList: ArrayList<String>): ArrayList<String> {
    // For example, [a,b,c,d,e] gives [a,d,e]. Lists of three or fewer come back as the same list.
    if (queryIdList.size > 3) {
        return arrayListOf(queryIdList[0], queryIdList[queryIdList.size - 2], queryIdList.last())
    }
    return queryIdList
}

/**
 * Returns the value as an Int, or [defaultValue] if it does not fit into an Int.
 */
fun Long.toIntOrDefault(defaultValue: Int = -1): Int {
    // For example, 3_000_000_000L returns the default, -1, instead of wrapping around.
    if (this >= Int.MIN_VALUE && this <= Int.MAX_VALUE) {
        return toInt()
    }
    return defaultValue
}
