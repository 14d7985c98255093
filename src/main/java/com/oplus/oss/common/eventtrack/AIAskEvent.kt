/*
 * Builds analytics events for the AI ask search flow and sends them off the caller's thread. Each
 * trace function in the companion captures its timing or request data on the calling thread, then
 * launches the rest on the shared eventScope. reportEvent passes any AIAskBaseEvent to submitEvent
 * on that same scope. The scope runs on Dispatchers.Default under a SupervisorJob, so one failing
 * coroutine does not cancel the others. Shared mutable state lives at top level (eventTag,
 * sessionId, searchSource) and in the companion (startTime, queryScope, extraInfo). setStartTime
 * has to run before the LLM trace calls, and a mix search's queryId reaches its search trace
 * through a thread-local, so the query and search calls must run on the same thread.
 */
package com.oplus.oss.common.eventtrack

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import com.oplus.oss.common.ai.data.DataV2
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "AIAskEvent"

var lastQueryId: String? = null
var lastCardType: String? = null
var lastCardStatus: String? = null

/**
 * Implements CoroutineExceptionHandler directly so it can be added to eventScope's context. Under
 * the SupervisorJob it receives every uncaught failure from a coroutine launched in that scope. It
 * logs the throwable and reports the failure as an ExceptionEvent with an empty queryId and
 * errorCode -1.
 */
private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val msg = "An exception occurred In $TAG: $exception"
        DmpLog.errorWithThrowable(TAG, msg, exception)
        // Goes through reportEvent, so the failure report is itself launched as a new coroutine on
        // eventScope rather than submitted inline.
        AIAskEvent.reportEvent(AIAskEvent.ExceptionEvent("", msg, -1))
    }
}
/**
 * Holds the queryId from the latest traceQuery, traceQueryScope or traceMixSearchQuery call,
 * written synchronously on the caller's thread. traceMixSearchQuery sets it even for requests it
 * then ignores.
 */
var eventTag = ""
/**
 * SupervisorJob keeps a failed child from cancelling the scope or its siblings, and
 * Dispatchers.Default moves every trace body onto a background pool.
 */
val eventScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

/**
 * Both search trace helpers copy this value into SearchEvent as its embeddingVersion.
 */
var sessionId = ""

/**
 * When it is non-empty, searchEventTrace copies it into the event's queryType and then resets it
 * to "". A source set once therefore labels only the next traced search.
 */
var searchSource: String = ""

/**
 * Launches the daily task recommend trace, but only when the companion's extraInfo map holds at
 * least one entry.
 */
fun flushIfPending() {
    if (AIAskEvent.extraInfo.isEmpty()) return
    AIAskEvent.traceDailyTaskRecommend()
}

/**
 * Looks up memoryIdCom for every valid metainfo row whose docID is in docIdList, joining the
 * values with commas in cursor order. For example, two matching rows "m1" and "m2" give "m1,m2".
 * No matching rows give "". The ids are bound as query arguments, one per "?" placeholder. Any
 * exception returns a "not support, exception ..." text in place of ids, and callers receive it as
 * an ordinary String.
 */
@SuppressLint("Range")
fun queryMemoryIds(dbIndex: Int, docIdList: List<String>): String {
    val memoryIds = StringBuilder()
    try {
        DatabaseHelper.getHelper(dbIndex).getDatabase().rawQuery(
            buildMemoryIdQuery(docIdList),
            docIdList.toTypedArray()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Writes a separator only before the second and later ids, so the result has no
                // leading or trailing comma.
                if (memoryIds.isNotEmpty()) {
                    memoryIds.append(",")
                }
                // getColumnIndex can return -1, which is why the Range lint check is suppressed.
                // The query selects only memoryIdCom, so the column is present.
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
        // Works on a clone so the caller's Bundle keeps the keys removed below. A null or empty
        // bundle becomes null, and the result is then just "{}".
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
        // Example: a bundle holding scope=photo, caller=x and queryId=q1 gives "{scope=photo}",
        // because the last two keys were removed.
        return buildString {
            append("{")
            bundle?.keySet()?.forEach { key ->
                append("$key=${bundle.get(key)},")
            }
            // Drops the comma written after the last pair. When no pairs were written, the last
            // character is "{" and nothing is removed.
            if (isNotEmpty() && last() == ',') {
                setLength(length - 1)
            }
            append("}")
        }
    } catch (e: Exception) {
        DmpLog.error(TAG, "Error in getQueryScope: ${e.message}")
        // Failures return an empty string rather than "{}".
        return ""
    }
}

/**
 * Writes one placeholder per id, so three ids give "docID in (?, ?, ?)". The ids are then bound by
 * rawQuery rather than placed in the SQL text, and valid = 1 keeps only rows marked valid.
 */
private fun buildMemoryIdQuery(docIdList: List<String>): String {
    return "SELECT memoryIdCom FROM metainfo WHERE docID in (" + docIdList.joinToString(", ") { "?" } + ") AND valid = 1"
}

/**
 * Keeps only the first and the last two query ids when there are more than three.
 */
fun trimQueryIdList(queryIdList: ArrayList<String>): ArrayList<String> {
    // Example: [a, b, c, d, e] becomes [a, d, e]. Lists of three or fewer are returned unchanged.
    if (queryIdList.size > 3) {
        return arrayListOf(queryIdList[0], queryIdList[queryIdList.size - 2], queryIdList.last())
    }
    // This is the same list instance that was passed in, not a copy.
    return queryIdList
}

/**
 * Returns the value as an Int, or [defaultValue] if it does not fit into an Int.
 */
fun Long.toIntOrDefault(defaultValue: Int = -1): Int {
    // Example: 3_000_000_000L is above Int.MAX_VALUE (2147483647), so it yields the default -1.
    // Because -1 fits in an Int, a real -1 input looks the same as the default.
    if (this >= Int.MIN_VALUE && this <= Int.MAX_VALUE) {
        return toInt()
    }
    return defaultValue
}

/**
 * Groups the event data classes with the companion that traces them. The class itself holds no
 * state; all shared state is in the companion and at top level.
 */
class AIAskEvent {

    /**
     * submitEvent sends each event as its toString() text. The data-class property names and their
     * order therefore form the reported payload, so renaming or reordering a constructor property
     * changes what is reported.
     */
    data class LLMRecallEvent(
        val queryId: String,
        val durationTime: String,
        val replyWordSize: Int,
        val referenceSize: Int,
        val queryListSize: Int,
        val resultCode: Int,
        val queryIntent: String,
        val llmResults: String,
        val memoryIDList: String,
        val timeStamp: String,
        val aiAskDuration: String,
        val isBillScene: Boolean
    ) : AIAskBaseEvent()

    data class LLMRecallEventFallBack(
        val queryId: String,
        val caller: String,
        val msg: String
    ) : AIAskBaseEvent()

    data class LlmResponseStartEvent(
        val queryId: String,
        val firstWordDisplayTimeStamp: String,
        val errorCode: String,
        val errorMsg: String,
        val firstWordDuration: String,
        val isBillScene: Boolean
    ) : AIAskBaseEvent()

    data class AIAskNotAllowedError(
        var timestamp: String,
        var errorType: String,
        var errorInfo: String
    ) : AIAskBaseEvent()

    data class LoadAccountTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String
    ) : AIAskBaseEvent()

    data class AINotResultReasonError(
        val queryID: String,
        val errorType: String,
        val errorInfo: String
    ) : AIAskBaseEvent()

    data class ClassifyQueryTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String?
    ) : AIAskBaseEvent()

    data class SDKStateTimeoutErrorEvent(
        val errorInfo: String?
    ) : AIAskBaseEvent()

    data class AISearchButtonStatus(
        val buttonState: String
    ) : AIAskBaseEvent()

    data class CheckAIStateDuration(
        val timestamp: String,
        val duration: String,
        val result: String,
        val caller: String,
        val aiAskSupportErrorCode: String,
        val aiAskSupportErrorErrorMsg: String,
        val aiAskReadyErrorCode: String,
        val aiAskReadyErrorErrorMsg: String
    ) : AIAskBaseEvent()

    data class QueryScopeEvent(
        val queryId: String,
        val queryScopeEvent: String
    ) : AIAskBaseEvent()

    /**
     * Fields left at their defaults are reported as given: "" for the name and -1 for the counts
     * and time.
     */
    data class EmbeddingEvent(
        val resourceName: String = "",
        val embeddingTimes: Int = -1,
        val embeddingCostTime: Long = -1,
        val vectorNum: Long = -1
    ) : AIAskBaseEvent()

    data class QueryEvent(
        val queryId: String,
        val durationTime: String = "",
        val packageName: String,
        val queryContent: String,
        val queryScope: String = "",
        val probeRound: Int = 0,
        val queryIdList: String = "",
        val userQueryIntent: String = "",
        val resultCode: Int = 0,
        val aiAskType: String = "aiAsk",
        val isRecommend: Boolean = false
    ) : AIAskBaseEvent()

    data class QueryRecommendShowEvent(
        val sourceQuery: String,
        val recommendQueryList: String
    ) : AIAskBaseEvent()

    /**
     * statusHandleEventTrace fills queryId with the value of getQueryScope(), and leaves
     * sdkVersion at "".
     */
    data class StatusHandleEvent(
        var queryId: String = "",
        var cardType: String = "",
        var cardStatus: String = "",
        val sdkVersion: String = ""
    ) : AIAskBaseEvent()

    data class QuerySuggestionEvent(
        val recommendQueries: String
    ) : AIAskBaseEvent()

    /**
     * For mix search, scopeCategory holds the request's resource, time holds the duration and
     * referenceSize holds the cursor row count. A list of these is embedded in SearchEvent through
     * its toString().
     */
    data class RagInfo(
        var scopeCategory: String,
        val time: Long,
        var referenceSize: Int,
        val errorMessage: String = "",
        val embeddingTime: Long = 0
    ) : AIAskBaseEvent()

    /**
     * The private properties can be changed only through the setters below, which searchEventTrace
     * calls from a coroutine before reporting. As constructor properties, they still appear in the
     * toString() payload.
     */
    data class SearchEvent(
        val queryId: String,
        val durationTime: String,
        val ragInfos: String,
        val aiAskType: String = "aiAsk",
        private var indexState: String = "",
        private var embeddingVersion: String = "",
        private var queryType: String = "",
        private var passSize: Int? = null,
        private var failSize: Int? = null,
        private var unreviewSize: Int? = null,
        var prepareAndSelectDuration: String = "",
        var totalDuration: String = "",
        var isBillScene: Boolean = false
    ) : AIAskBaseEvent() {
        fun setQueryType(queryType: String) {
            this.queryType = queryType
        }

        fun setPassSize(passSize: Int?) {
            this.passSize = passSize
        }

        fun setFailSize(failSize: Int?) {
            this.failSize = failSize
        }

        fun setUnreviewSize(unreviewSize: Int?) {
            this.unreviewSize = unreviewSize
        }

        fun setEmbeddingVersion(embeddingVersion: String) {
            this.embeddingVersion = embeddingVersion
        }

        fun setIndexState(indexState: String) {
            this.indexState = indexState
        }
    }

    data class AIAskFullIndexButtonClickEvent(val timestamp: String, val dialogBtnName: String) :
        AIAskBaseEvent()

    data class AIAskFullIndexDialogEvent(val timestamp: String, val caller: String) :
        AIAskBaseEvent()

    data class AIAskFullIndexStateEvent(
        val timestamp: String,
        val resource: String,
        val reason: String,
        val state: Int
    ) : AIAskBaseEvent()

    data class AIAskGalleryFallbackEvent(
        val query: String,
        val queryId: String,
        val timestamp: String,
        var referenceSize: Int,
        val duration: Long
    ) : AIAskBaseEvent()

    data class AIAskSettingPageEvent(val timestamp: String, val aiSearchState: String) :
        AIAskBaseEvent()

    data class AIAskSettingSwitchClickEvent(
        val timestamp: String,
        val aiSearchSwitchState: String
    ) : AIAskBaseEvent()

    data class AIAskSettingSwitchCloseDialogEvent(
        val timestamp: String,
        val dialogBtnName: String
    ) : AIAskBaseEvent()

    data class AIAskTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String
    ) : AIAskBaseEvent()

    data class AIAskUnregisterAppDataDialogEvent(
        val timestamp: String,
        val dialogBtnName: String
    ) : AIAskBaseEvent()

    data class AIAskFirstWordTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String
    ) : AIAskBaseEvent()

    data class AsyncProductTaskTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String?
    ) : AIAskBaseEvent()

    data class DailyTaskRecommendStateEvent(
        val resExecStatus: String
    ) : AIAskBaseEvent()

    data class StateChangedExceptionEvent(val currentTimeStamp: String, val errorCode: Int) :
        AIAskBaseEvent()

    /**
     * The scope's exception handler builds this with an empty queryId and errorCode -1.
     */
    data class ExceptionEvent(val queryId: String, val errorMsg: String, val errorCode: Int) :
        AIAskBaseEvent()

    data class EmbeddingSearchKeywordTimeoutError(
        val queryId: String,
        val errorType: String,
        val errorInfo: String?
    ) : AIAskBaseEvent()

    data class EmbeddingVersionTimeoutError(
        val timestamp: String,
        val errorType: String,
        val errorInfo: String?
    ) : AIAskBaseEvent()

    companion object {
        // queryId of the mix search request handled on the current thread
        internal val queryIdThreadLocal: ThreadLocal<String> = ThreadLocal.withInitial { "" }

        // Set through setQueryScope and read by statusHandleEventTrace when it builds a
        // StatusHandleEvent.
        private var queryScope: String = ""
        // Milliseconds stored by setStartTime. Both LLM trace calls subtract it from the current
        // time. While it is still 0, the reported duration is the whole current epoch time in
        // milliseconds.
        private var startTime: Long = 0L
        // Any entry here makes flushIfPending launch the daily task trace. getExtraInfo hands out
        // this same map under a read-only type.
        internal val extraInfo = mutableMapOf<String, String>()

        fun traceLlmRecall(
            answer: DataV2,
            queryStart: Long,
            queryEnd: Long,
            isBillScene: Boolean = false
        ) {
            // Both the end time and the duration are taken on the caller's thread, before
            // launching, so they reflect when the answer arrived rather than when the coroutine
            // runs. For example, startTime 1000 and now 1750 give 750 ms.
            val endTime = System.currentTimeMillis()
            val durationTime =
                endTime - getStartTime()
            eventScope.launch {
                llmRecallEventTrace(answer, queryStart, queryEnd, endTime, durationTime, isBillScene)
            }
        }

        fun traceLlmResponseStart(
            queryId: String,
            timeStamp: String,
            errorCode: String,
            errorMsg: String,
            isBillScene: Boolean
        ) {
            // Measured from startTime at call time. For example, startTime 5000 and a first word
            // at 5320 give 320.
            val firstWordDuration =
                System.currentTimeMillis() - getStartTime()
            eventScope.launch {
                llmResponseStartEventTrace(
                    firstWordDuration,
                    queryId,
                    timeStamp,
                    errorCode,
                    errorMsg,
                    isBillScene
                )
            }
        }

        // Calls reportEvent directly without its own launch, because reportEvent already launches
        // on eventScope.
        fun traceLlmRecallFallBack(queryId: String, caller: String, msg: String) {
            val event = LLMRecallEventFallBack(queryId, caller, msg)
            DmpLog.debug("AIAskEvent", "TraceEventTest llmRecallEventFallBack $event")
            reportEvent(event)
        }

        fun traceNoResultReason(
            errorType: String,
            errorInfo: String,
            queryID: String = ""
        ) {
            eventScope.launch {
                aiAskNoResultReasonEventTrace(queryID, errorType, errorInfo)
            }
        }

        fun traceTimeoutError(
            queryID: String, errorInfo: String
        ) {
            eventScope.launch {
                aiAskTimeoutErrorEventTrace(queryID, errorInfo)
            }
        }

        fun traceClassifyQueryError(
            queryID: String, errorInfo: String
        ) {
            eventScope.launch {
                classifyQueryErrorEventTrace(queryID, errorInfo)
            }
        }

        fun traceLoadAccountTimeout(
            queryID: String, errorInfo: String
        ) {
            eventScope.launch {
                loadAccountInfoTimeoutEventTrace(queryID, errorInfo)
            }
        }

        fun traceEmbeddingSearchKeywordTimeout(
            errorInfo: String
        ) {
            eventScope.launch {
                embeddingSearchKeywordTimeoutErrorEventTrace(errorInfo)
            }
        }

        fun traceEmbeddingVersionTimeout(
            errorInfo: String
        ) {
            // Captured before launching, so the timestamp records the call rather than the
            // coroutine's start.
            val timestamp = System.currentTimeMillis()
            eventScope.launch {
                embeddingVersionTimeoutEventTrace(timestamp, errorInfo)
            }
        }

        fun traceQuery(bundle: Bundle?, queryContent: String?, duration: String, resultCode: Int, aiAskType: String = "") {
            // A missing bundle or queryId key gives "", which is also written to eventTag.
            val queryId = bundle?.getString("queryId")?:""
            eventTag = queryId
            eventScope.launch {
                queryEventTrace(queryId, bundle, queryContent, duration, resultCode, aiAskType)
            }
        }

        fun traceQueryScope(bundle: Bundle?) {
            val queryId = bundle?.getString("queryId") ?: ""
            eventTag = queryId
            eventScope.launch {
                queryScopeEventTrace(bundle)
            }
        }

        fun traceSdkEvent(bundle: Bundle) {
            eventScope.launch {
                sdkEventTrace(bundle)
            }
        }

        fun traceEmbedding(embeddingEvent: EmbeddingEvent) {
            eventScope.launch {
                embeddingEventTrace(embeddingEvent)
            }
        }

        fun traceDailyTaskRecommend() {
            eventScope.launch {
                dailyTaskRecommendEventTrace()
            }
        }

        fun traceCheckAIStateDuration(
            timestamp: String,
            duration: String,
            result: Boolean,
            caller: String,
            aiAskSupportErrorCode: String,
            aiAskSupportErrorErrorMsg: String,
            aiAskReadyErrorCode: String,
            aiAskReadyErrorErrorMsg: String
        ) {
            eventScope.launch {
                checkAIAskStateDurationEventTrace(timestamp, duration, result, caller,aiAskSupportErrorCode,aiAskSupportErrorErrorMsg,aiAskReadyErrorCode,aiAskReadyErrorErrorMsg)
            }
        }

        fun traceSearch(
            searchEvent: SearchEvent,
            resourceList: List<String> = mutableListOf(),
            passSize: Int? = null,
            failedSize: Int? = null,
            unreviewedSize: Int? = null
        ) {
            // searchEventTrace later fills in index state, sessionId and sizes through the event's
            // setters, so the passed SearchEvent is still changed after this returns.
            eventScope.launch {
                searchEventTrace(resourceList, searchEvent, failedSize, passSize, unreviewedSize)
            }
        }

        fun traceSearchForMixSearch(request: Bundle?, startTime: Long, resultCursor: Cursor?) {
            val requestType = request?.getString("requestType")
            // Only MixSearchRequest requests are traced here; every other request type returns
            // without launching.
            if (requestType.isNullOrEmpty() || requestType != "MixSearchRequest") {
                return
            }
            // Read on the calling thread before launching, because the coroutine runs on a Default
            // pool thread where this thread-local would not hold the value set by
            // traceMixSearchQuery.
            val queryId = queryIdThreadLocal.get() ?: ""
            eventScope.launch {
                searchEventTraceForMixSearch(request, resultCursor, startTime, queryId)
            }
        }

        fun traceMixSearchQuery(queryId: String, requestParams: Bundle) {
            eventTag = queryId
            val requestType =
                    requestParams.getString("requestType")
            if (requestType.isNullOrEmpty() || requestType != "MixSearchRequest") {
                return
            }
            // Stores the id on this thread for the later traceSearchForMixSearch call, which must
            // run on the same thread to read it.
            queryIdThreadLocal.set(queryId)
            eventScope.launch {
                queryEventTraceForMixSearch(queryId, requestParams)
            }
        }

        fun traceQueryRecommendShow(
            sourceQuery: String,
            recommendQueryList: String
        ) {
            eventScope.launch {
                queryRecommendShowEvent(sourceQuery, recommendQueryList)
            }
        }

        fun traceStatusHandle(
            cardType: String,
            cardStatus: String
        ) {
            eventScope.launch {
                statusHandleEventTrace(cardType, cardStatus)
            }
        }

        fun traceQuerySuggestion(recommendList: String) {
            eventScope.launch {
                querySuggestionEvent(recommendList)
            }
        }

        // Every event reaches submitEvent through this launch on eventScope. A failure inside it
        // goes to the scope's exception handler.
        fun reportEvent(event: AIAskBaseEvent) {
            eventScope.launch {
                submitEvent(event)
            }
        }

        fun traceAsyncProductTaskTimeout(errorInfo: String) {
            eventScope.launch {
                asyncProductTaskTimeoutErrorEventTrace(errorInfo)
            }
        }

        fun traceFullIndexDialog(aiAskFullIndexDialogEvent: AIAskFullIndexDialogEvent) {
            eventScope.launch {
                aiAskFullIndexDialogEventTrace(aiAskFullIndexDialogEvent)
            }
        }

        fun traceFullIndexButtonClick(
            aiAskFullIndexButtonClickEvent: AIAskFullIndexButtonClickEvent
        ) {
            eventScope.launch {
                aiAskFullIndexButtonClickEventTrace(aiAskFullIndexButtonClickEvent)
            }
        }

        fun traceFullIndexState(aiAskFullIndexStateEvent: AIAskFullIndexStateEvent) {
            eventScope.launch {
                aiAskFullIndexStateEventTrace(aiAskFullIndexStateEvent)
            }
        }

        // The default timestamp is evaluated when the call is made, not when the coroutine runs.
        fun traceGalleryFallback(
            queryId: String,
            query: String,
            referenceSize: Int,
            duration: Long,
            timestamp: String = System.currentTimeMillis().toString()
        ) {
            eventScope.launch {
                aiAskGalleryFallbackEventTrace(queryId, query, timestamp, referenceSize, duration)
            }
        }

        fun traceSettingPage(aiSearchSettingPageEvent: AIAskSettingPageEvent) {
            eventScope.launch {
                aiAskSettingPageEventTrace(aiSearchSettingPageEvent)
            }
        }

        fun traceSettingSwitchClick(
            aiSearchSettingSwitchClickEvent: AIAskSettingSwitchClickEvent
        ) {
            eventScope.launch {
                aiAskSettingSwitchClickEventTrace(aiSearchSettingSwitchClickEvent)
            }
        }

        fun traceSettingSwitchCloseDialog(
            aiSearchSettingSwitchCloseDialogEvent: AIAskSettingSwitchCloseDialogEvent
        ) {
            eventScope.launch {
                aiAskSettingSwitchCloseDialogEventTrace(aiSearchSettingSwitchCloseDialogEvent)
            }
        }

        fun traceUnregisterAppDataDialog(
            aiAskUnregisterAppDataDialogEvent: AIAskUnregisterAppDataDialogEvent
        ) {
            eventScope.launch {
                aiAskUnregisterAppDataDialogEventTrace(aiAskUnregisterAppDataDialogEvent)
            }
        }

        fun traceButtonStatus(
            buttonStatus: String
        ) {
            val event = AISearchButtonStatus(buttonStatus)
            DmpLog.debug("AIAskEvent", "TraceEventTest buttonStatusEvent $event")
            reportEvent(event)
        }

        fun setStartTime(timeStamp: Long){
            startTime = timeStamp
        }
        fun getStartTime(): Long{
            return startTime
        }

        fun setQueryScope(scope: String) {
            queryScope = scope
        }

        fun getQueryScope(): String {
            return queryScope
        }

        // Returns the live mutable map, so later changes to extraInfo are visible through the
        // returned reference.
        fun getExtraInfo(): Map<String, String> {
            return extraInfo
        }

        // Looks up the fixed AIMemory donate resource key in the RUS config's aiSearchResource map
        // and returns that entry's llm data type. The result is null when the config,
        // aiSearchConfig, the map or the entry is missing.
        internal fun resolveLlmDataType(): String? {
            val config = RUSManager.getInstance().getRUSConfig()
            val aiSearchConfig = config?.aiSearchConfig
            val aiSearchResourceConfig =
                if (config != null && aiSearchConfig != null && aiSearchConfig.aiSearchResource != null) {
                    aiSearchConfig.aiSearchResource["com.oplus.aimemory#donate_AIMemory"]
                } else {
                    null
                }
            return aiSearchResourceConfig?.getLlmDataType()
        }
    }
}
