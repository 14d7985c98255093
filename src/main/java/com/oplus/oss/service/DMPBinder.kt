/*
 * Serves an AIDL service in which apiCall takes an API name, a Bundle and a remote IApiCallback,
 * and dispatches by name to AI ask, legacy search, authorization, index creation, result routing
 * and query recommendation handlers. Most replies go through postCallback, which calls the remote
 * callback with 0 and an empty message and puts the real status in the Bundle under errorCode,
 * errorMsg and queryId. Streaming search results go through InnerAiSearchCallback, and index
 * completion goes through WorkStatusMonitor listeners. State that outlives one call is kept on the
 * binder instance and shared by every client: the last caller, the last SDK version code,
 * per-caller call counts and callbacks parked for index progress or for a later readiness check.
 */
package com.oplus.oss.service

import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.os.bundleOf
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.dmp.sdk.IDMPService
import com.oplus.os.OplusBuild
import com.oplus.oss.AiAskCreateIndexActivity
import com.oplus.oss.CreateIndexActivity
import com.oplus.oss.R
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.strategy.FinalResult
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.oss.common.ai.ui.AiAskFullIndexActivity
import com.oplus.oss.common.ai.ui.setting.AiAskAuthorizeActivity
import com.oplus.oss.common.ai.ui.setting.AiAskCTAAuthorizeActivity
import com.oplus.oss.common.ai.ui.setting.JumpEncryptActivity
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.PowerUtils
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.aisearch.SuperBrennoSettingData
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.enginecore.indexengine.FullIndexManager
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.enginecore.searchengine.aisearch.AISearchManager
import com.oplus.oss.enginecore.searchengine.aisearch.ResultCallback
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry
import com.oplus.oss.enginecore.searchengine.query.QueryCallback
import com.oplus.oss.enginecore.searchengine.query.work.InSearchQueryGenerateWork
import com.oplus.oss.enginecore.searchengine.query.work.QueryClickWork
import com.oplus.oss.enginecore.searchengine.query.work.QueryRequestCenter
import com.oplus.oss.enginecore.searchengine.query.work.RecommendQueryList
import com.oplus.oss.initialization.AppInitializer
import com.oplus.oss.route.BillRoute
import com.oplus.oss.route.CalendarEventRoute
import com.oplus.oss.route.FileRoute
import com.oplus.oss.route.ThirdAppFileRoute
import com.oplus.oss.route.GalleryRoute
import com.oplus.oss.route.HealthRoute
import com.oplus.oss.route.MemoryRoute
import com.oplus.oss.route.NoteRoute
import com.oplus.oss.route.NotesTodoRoute
import com.oplus.oss.route.SettingsSearchRoute
import com.oplus.oss.route.TodoRoute
import com.oplus.oss.server.AiSearchRequestHandler
import com.oplus.oss.service.aiunit.PluginDownloader
import com.oplus.providers.AppSettings
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance answers every client, and its fields carry over between calls, so a value written
 * by one caller can be read by the next. Incoming AIDL calls run on binder pool threads, which is
 * why per-caller maps are ConcurrentHashMaps.
 */
class DMPBinder : IDMPService.Stub() {

    /**
     * Created on the first doRegisterAiAsk and reused after that. Every caller's switch callback
     * lives in this single observer.
     */
    var settingObserver: SettingObserver? = null
    /**
     * Holds the last non-blank caller seen by apiCall. abilityRoute uses it when its own bundle
     * has no caller, so it may name a different client than the one making the current call.
     */
    private var binderCaller: String? = null
    /**
     * Holds the SDK version code from the latest doAiAskCheckReady, doAiAsk or
     * doRequestRecommendQuery. It is -1 when the key is missing. It is passed to the
     * AISearchManager checks and, as sdkVersion, to the authorization activities.
     */
    private var aiAskVersion: Long = -1
    /**
     * Counts, per caller, the doAiAsk calls that passed the support check. The count is cleared
     * for all callers whenever an index status listener reports ready or failure. It is handed to
     * the AISearchManager readiness checks.
     */
    private var aiAskCallTimes: ConcurrentHashMap<String, Int> = ConcurrentHashMap()
    /**
     * Maps each caller to the callback from its doCreateIndex. postProgressCallback(progress)
     * broadcasts to every entry. A second doCreateIndex from the same caller overwrites the entry,
     * and an entry is dropped once its remote binder is dead.
     */
    private val indexingCallbackMap by lazy {
        ConcurrentHashMap<String, IApiCallback>()
    }
    /**
     * Holds callbacks from doAiAsk calls that failed the support check. The next doAiAskCheckReady
     * from that caller forwards its result once to the parked callback and then removes it, unless
     * the code is -9 or -99.
     */
    private val aiAskCallbackMap by lazy {
        ConcurrentHashMap<String, IApiCallback>()
    }

    /**
     * On success the remote callback gets code 0 with the queryId. On failure it gets code 956
     * with an empty queryId, and the login failure code is nested under extraMsg as errorCode.
     */
    private fun handleAIUnitLogin(callback: IApiCallback?, queryId: String?) {
        AIEnvHelper.registerLlmCallback(object : com.oplus.aiunit.toolkits.callback.OutcomeCallback {
            override fun onSuccess() {
                postCallback(callback, "Auth success", 0, queryId)
            }

            override fun onFail(i: Int) {
                DmpLog.report(TAG, "AIUnit login failed code: $i")
                val msg = Bundle()
                msg.putInt("errorCode", i)
                postCallback(callback, "AIUnit need oppo account login", 956, "", msg)
            }
        })
    }

    /***
     * @param isAiAsk true: AI ask，false: 原globalSearch
     */
    private fun aiSearch(
        apiName: String,
        isAiAsk: Boolean,
        caller: String?,
        query: String?,
        queryParams: Bundle?,
        callback: IApiCallback?
    ) {
        // The query and params are logged through the maskable debug path. The start time recorded
        // below feeds both the event tracker and the elapsed time reported after dispatch.
        DmpLog.debugMaybeMasked(TAG, "aiSearch query=$query queryParams = $queryParams", false)
        val startTime = System.currentTimeMillis()
        AIAskEvent.setStartTime(startTime)
        // Writes the caller into the client's params so that the engines and traceQuery see it.
        // When queryParams is null, nothing is written and queryId is also null.
        queryParams?.putString("caller", caller)
        val queryId = queryParams?.getString("queryId")
        AIAskEvent.setQueryScope(queryId ?: "")
        // This availability gate comes first in both modes. Code -4 is replied and also traced
        // with an empty time string.
        if (!AppInitializer.getInstance().isAppAvailable(apiName, caller)) {
            postCallback(callback, "dmp is unavailable", -4, queryId)
            AIAskEvent.traceQuery(queryParams, query, "", -4)
            return
        }
        // This is the legacy path. It can show the create-index dialog and still carry on with the
        // search. For example, showActivity=true with hasIndexOrTask=true launches the activity
        // and the search continues; only hasIndexOrTask=false stops with -2.
        if (!isAiAsk) {
            val aiAskShowError = IndexCheckManager.checkIndexState(true)
            if (aiAskShowError.showActivity && !IndexCheckManager.indexCreateComplete) {
                DmpLog.info(TAG, "start CreateIndexActivity")
                WorkStatusMonitor.onCreateIndexRequested()
                // The activity launch is posted to the main looper because this method runs on a
                // binder thread.
                Handler(Looper.getMainLooper()).post {
                    CreateIndexActivity.Companion.launch(
                        isUpgrade = aiAskShowError.isUpgrade,
                        isAiAsk = false
                    )
                }
                BuriedManager.getInstance()
                    .submit(BuriedModel.createIndexDialogEvent(aiAskShowError.isUpgrade))
            }
            if (!aiAskShowError.hasIndexOrTask) {
                postCallback(callback, "dmp index not ready", -2, queryId)
                return
            }
        } else if (!AISearchManager.checkDmpAndModelReady(
                aiAskVersion,
                false,
                permissionSet,
                caller,
                aiAskCallTimes,
                postCallback = { msg: String, code: Int, queryId: String? ->
                    postCallback(callback, msg, code, queryId)
                })
        ) {
            // checkDmpAndModelReady has already replied through the postCallback lambda, so the
            // method only logs and returns here.
            DmpLog.report(TAG, "ai ask is not Ready!")
            return
        } else {
            // Cloud search resources are prepared only after the readiness check has passed.
            CloudSearchResourceRegistry.prepareResources(caller)
        }

        // The empty-query check runs after the readiness checks, so a client that is both unready
        // and sent an empty query gets the readiness code rather than -6.
        if (query.isNullOrEmpty()) {
            postCallback(callback, "query can't be null or empty", -6, queryId)
            return
        }
        if (query.isNotEmpty()) {
            AISearchHelper.addEmbeddingCache(query)
        }
        // The wrapper turns each engine result into a Bundle. It stops forwarding once a result is
        // marked finished or the remote binder dies.
        val callbackWrapper = InnerAiSearchCallback(callback)
        if (isAiAsk) {
            // This measures only the time spent in the checks above, taken before the engine
            // starts, and reports it as a string to traceQuery.
            val endTime =
                (System.currentTimeMillis() - startTime).toString()
            // AI ask needs a caller. The refusal reuses code -8, the same code
            // postProgressCallback sends for index progress, so only errorMsg tells the two apart.
            if (caller == null) {
                DmpLog.info(TAG, "AiAsk without caller, just drop it")
                postCallback(
                    callback,
                    "AiAsk without caller, just drop it",
                    -8,
                    queryId
                )
                return
            } else if (apiName == "doSniffingMixSearch") {
                AISearchManager
                    .startMixAiAsk(caller, query, queryParams, callbackWrapper)
                AIAskEvent.traceQuery(queryParams, query, endTime, 0, "mixSearchV3")
            } else {
                // Every AI ask request whose apiName is not doSniffingMixSearch starts a normal AI
                // ask and is traced under the label aiAsk.
                AISearchManager
                    .startAiAsk(caller, query, queryParams, callbackWrapper)
                AIAskEvent.traceQuery(queryParams, query, endTime, 0, "aiAsk")
            }
        } else {
            // Legacy global search receives no caller and is not traced with traceQuery here.
            AISearchManager.startLegacyGlobalSearch(query, queryParams, callbackWrapper)
        }
    }

    /**
     * onSwitch forwards the switch value as errorCode and onError forwards the error value. onUI
     * is only logged and sends nothing to the client.
     */
    private fun handleAIAgree(callback: IApiCallback?, queryId: String?) {
        AIEnvHelper.registerStatusCallback(object : com.oplus.aiunit.toolkits.callback.StatusCallback {
            override fun onSwitch(i: Int) {
                postCallback(callback, "AI user grant", i, queryId)
                DmpLog.debug(TAG, "on Switch $i")
            }

            override fun onError(i: Int) {
                postCallback(callback, "AI Privacy error", i, queryId)
            }

            override fun onUI(i: Int) {
                DmpLog.debug(TAG, "AI Privacy UI $i")
            }
        })
    }

    /***
     * 开启搜索结果卡片
     *
     */
    private fun searchResultRoute(bundle: Bundle, caller: String? = null) {
        // Chooses a route by the method string. An unknown or missing method does nothing, and no
        // branch replies to the client.
        val method = bundle.getString("method")
        DmpLog.info("IRoute.TAG", "searchResultRoute. method: $method")
        when (method) {
            "SETTINGS" -> {
                SettingsSearchRoute.route(bundle)
            }
            "MEMORY" -> {
                MemoryRoute.openMemoryDetail(bundle)
            }
            "CALENDAR_EVENT" -> {
                CalendarEventRoute.openCalendarEvent(bundle)
            }
            "BILL" -> {
                BillRoute.openBill(bundle)
            }
            "FILE" -> {
                FileRoute.route(bundle)
            }
            "NOTE" -> {
                NoteRoute.routeWithCaller(bundle, caller)
            }
            "TODO" -> {
                NotesTodoRoute.route(bundle)
            }
            "GALLERY" -> {
                GalleryRoute.route(bundle)
            }
            "CALENDAR_TODO" -> {
                TodoRoute.openTodo(bundle)
            }
            "THIRD_APP_FILE" -> {
                ThirdAppFileRoute.route(bundle)
            }
            "HEALTH" -> {
                HealthRoute.routeDeeplink(bundle)
            }
            else -> {

            }
        }
    }

    /**
     * handle resultcard
     */
    private fun searchResultChunkRoute(callback: IApiCallback?, caller: String?, bundle: Bundle) {
        // Resolves a single chunk by passing one-element lists to chunksToReferences, then opens
        // the matching app screen. Missing dataType, chunkID or docID fields default to "", and a
        // null caller is replaced by globalsearch_legacy. A successful route sends no reply; only
        // an exception caught here sends errorCode -6.
        try {
            DmpLog.info("IRoute.TAG", "searchResultChunkRoute. caller: $caller bundle: $bundle")
            val dataType = bundle.getString("dataType", "")
            val chunkId = bundle.getString("chunkID", "")
            val docId = bundle.getString("docID", "")
            val isWindowingMode = bundle.getBoolean("windowing_mode")
            // The version flag derived from the bundle picks the document format that the lookup
            // returns.
            val version = AISearchManager.isAiAskVersionSupported(bundle)
            AISearchManager.chunksToReferences(
                caller ?: "globalsearch_legacy",
                listOf(dataType), listOf(docId), listOf(chunkId), version
            ) { pair ->
                val versionedDocInfo: FinalResult? = pair.first
                // Only the first docInfo entry is used. If any step of the chain is null, the map
                // is null and the when below falls to the logging branch.
                val docInfoMap: Map<String, Any>? = versionedDocInfo
                    ?.docInfo
                    ?.docInfo
                    ?.firstOrNull()
                val intents = pair.second
                // Each resource string picks one opener, and several resource strings share a
                // route. settings is the only branch driven by the returned intents instead of the
                // map.
                when (docInfoMap?.get("resource")) {
                    "calendar" -> {
                        CalendarEventRoute.openCalendarEventFromResult(
                            docInfoMap,
                            isWindowingMode
                        )
                    }
                    "com.oplus.gallery#picture",
                    "Picture" -> {
                        GalleryRoute.routeResult(caller, docInfoMap, isWindowingMode)
                    }
                    "com.coloros.note#note",
                    "com.oneplus.note#note" -> {
                        NoteRoute.routeResult(docInfoMap, isWindowingMode)
                    }
                    "com.coloros.note#todo",
                    "com.oneplus.note#todo" -> {
                        NotesTodoRoute.routeFromMap(docInfoMap, isWindowingMode)
                    }
                    "file" -> {
                        FileRoute.routeResult(docInfoMap, isWindowingMode)
                    }
                    "com.coloros.filemanager#third_app_file" -> {
                        ThirdAppFileRoute.routeFromMap(docInfoMap, isWindowingMode)
                    }
                    "settings" -> {
                        SettingsSearchRoute.routeFromIntents(intents, isWindowingMode)
                    }
                    "com.oplus.aimemory#donate_AIMemory" -> {
                        MemoryRoute.openMemoryDetailFromResult(
                            docInfoMap,
                            isWindowingMode
                        )
                    }
                    "com.oplus.aimemory#billsDonate_Bills" -> {
                        BillRoute.openBillFromResult(docInfoMap, isWindowingMode)
                    }
                    else -> DmpLog.error(TAG, "unKnown resource:${docInfoMap?.get("resource")}")
                }
            }

        } catch (e: Throwable) {
            DmpLog.error(TAG, "searchResultChunkRoute failure:$e")
            callback?.onResult(0, "chunk route fail", bundleOf("errorCode" to -6))
        }
    }

    /**
     * convert chunks to references.
     */
    private fun handleChunksToReferences(
        callback: IApiCallback?,
        caller: String?,
        bundle: Bundle
    ) {
        // Turns a list of chunk maps into authorized document JSON plus action intents for the
        // caller. A null caller and any thrown exception both reply errorCode -6.
        try {
            DmpLog.info("IRoute.TAG", "handleChunksToReferences. caller: $caller bundle: $bundle")
            if (caller == null) {
                callback?.onResult(
                    0,
                    "caller is null",
                    bundleOf("errorCode" to -6)
                )
                return
            }
            // A missing key or a value of another type gives an empty list, which still goes to
            // chunksToReferences as three empty lists.
            val chunks =
                (bundle.getSerializable("aiAskChunks", ArrayList::class.java)
                    as? ArrayList<Map<String, Any?>>) ?: ArrayList()
            val version = AISearchManager.isAiAskVersionSupported(bundle)
            // 1、构造召回参数
            val idInfos = ArrayList(chunks.map { it.getOrDefault("dataType", "") as String })
            val docIds = ArrayList(chunks.map { it.getOrDefault("docID", "") as String })
            val chunkIds = ArrayList(chunks.map { it.getOrDefault("chunkID", "") as String })
            // 2、召回结果
            AISearchManager.chunksToReferences(
                caller,
                idInfos,
                docIds,
                chunkIds,
                version
            ) { pair ->
                val versionedDocInfo = pair.first
                // The document info is filtered through authorizeDocInfo for this caller before
                // serialization. If the JSON is null, the client gets -6 instead of data.
                val doc = versionedDocInfo?.docInfo?.authorizeDocInfo(caller)
                val docJson = doc.toJson()
                val intents = pair.second
                docJson?.let {
                    // On success this reply carries errorCode 0, the docInfo JSON and
                    // actionIntents. It does not use postCallback, so it has no queryId or
                    // errorMsg.
                    val msg = Bundle()
                    msg.putInt("errorCode", 0)
                    msg.putString("docInfo", docJson)
                    msg.putParcelableArrayList("actionIntents", intents)
                    callback?.onResult(0, "", msg)
                } ?: callback?.onResult(
                    0,
                    "to references fail",
                    bundleOf("errorCode" to -6)
                )
            }
        } catch (e: Throwable) {
            DmpLog.error(TAG, "handleChunksToReferences failure:$e")
            callback?.onResult(
                0,
                "to references fail",
                bundleOf("errorCode" to -6)
            )
        }
    }

    private fun handleGrantPermission(callback: IApiCallback?, queryId: String?) {
        // The loop stops at the first missing permission and launches the create-index activity in
        // mode 1. Each granted permission checked before that posts its own code 0. For example,
        // with both permissions granted the client gets two "runtime permission granted" replies,
        // and with only the first granted it gets one reply and then the activity.
        for (permission in permissionSet) {
            if (!checkPermission(permission)) {
                AiAskCreateIndexActivity.launch(1, callback)
                break
            } else {
                postCallback(callback, "runtime permission granted", 0, queryId)
            }
        }

        // This runs after the runtime loop whether or not an activity was launched.
        val needFileAuthority = PermissionUtil.isBasicPermissionDenied("file")
        if (needFileAuthority) {
            val ctx = ContextUtils.getContext()
            val intent =
                Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
            // The package: URI opens the all-files-access settings entry for this app itself.
            intent.data = Uri.parse("package:" + ctx.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextUtils.getContext().startActivity(intent)
            try {
                // Blocks the calling binder thread for five seconds. Code 0 is then posted without
                // checking the permission again.
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                DmpLog.report(TAG, "wait user grant permission Interrupted msg:" + e.message)
            }
            postCallback(callback, "special permission grant", 0, queryId)
        } else {
            postCallback(callback, "special permission has granted", 0, queryId)
        }
    }

    /**
     * handle download plugin
     */
    private fun handleDownloadModel(callback: IApiCallback?, caller: String?) {
        // isAiAsk is true only for a non-empty caller: null or "" gives false.
        downloadModel(callback, !TextUtils.isEmpty(caller), caller)
    }

    /**
     * handle recommend query click events
     */
    private fun handleRecommendQueryClickEvents(clickEvents: String) {
        // Parses the JSON into a RecommendQueryList. A failed parse or an empty list is logged and
        // dropped with no reply, since this path has no callback.
        val recommendQueryList: RecommendQueryList? = clickEvents.let {
            GsonHelper.fromJson(it, RecommendQueryList::class.java)
        }
        if (recommendQueryList == null) {
            DmpLog.report(TAG, "parse RecommendQueryClickEvents failed.")
            return
        }
        if (recommendQueryList.queryList.isEmpty()) {
            DmpLog.warn(TAG, "handleRecommendQueryClickEvents with empty events")
            return
        }
        val queryClickWork =
            QueryClickWork("com.oplus.dmp-clickHandler", recommendQueryList)
        // Click feedback is queued with submitRequest, while recommendation requests below use
        // replaceRequest.
        QueryRequestCenter.submitRequest(queryClickWork)
    }

    /**
     * handle recommend query request
     */
    private fun handleRecommendQueryRequest(
        callerPkg: String,
        queryId: String,
        incompleteQuery: String,
        callback: QueryCallback,
        params: Bundle
    ) {
        DmpLog.info(
            TAG,
            "handleRecommendQueryRequest caller=$callerPkg, incompleteQuery=$incompleteQuery, params=$params"
        )
        // The checks run in order and the first one that fails replies through
        // QueryCallback.reportError. Empty input uses code 2 and every other refusal uses code 1.
        if (incompleteQuery.isEmpty()) {
            callback.reportError(2, "empty query input", queryId, incompleteQuery)
        } else if (!AISearchSettingData.askEnable(ContextUtils.getContext())) {
            callback.reportError(1, "aiSearch button not open",
                queryId, incompleteQuery)
        } else if (OplusBuild.getOplusOSVERSION() < 37) {
            callback.reportError(
                1,
                "OSVersion is lower than 16",
                queryId,
                incompleteQuery
            )
            DmpLog.info(TAG, "OSVersion is lower than 16, not support query recommend")
        } else if (!DMPInfo.getInstance().isAiAskSupported()) {
            DmpLog.info(TAG, "not support ai ask, do not generate recommend query")
            callback.reportError(1, "not support ai ask",
                queryId, incompleteQuery)
        } else if (!AppInitializer.getInstance().isAppAvailable("doRequestRecommendQuery", callerPkg)) {
            callback.reportError(1, "dmp is unavailable",
                queryId, incompleteQuery)
        } else if (!RUSManager.getInstance().rusConfig
                .aiSearchConfig
                .recommendQueryConfig
                .featureSwitch
        ) {
            callback.reportError(1, "feature offline",
                queryId, incompleteQuery)
        } else {
            // Reached only when every gate above passes. The generation work carries the caller's
            // QueryCallback, which reports results itself.
            QueryRequestCenter.replaceRequest(
                InSearchQueryGenerateWork(
                    callerPkg, queryId, callback, incompleteQuery, params
                )
            )
        }
    }

    private fun notifyException(msg: String, callback: IApiCallback?, queryId: String?) {
        // Records an exception event for the query, with "" when queryId is null, and then replies
        // -10 to the client.
        AIAskEvent.reportEvent(
            AIAskEvent.ExceptionEvent(
                queryId ?: "",
                msg,
                -1
            )
        )
        DmpLog.error(TAG, "aiSearch call back error: $msg")
        postCallback(callback, msg, -10, queryId)
    }

    /**
     * This is the common reply shape: onResult(0, "", bundle), with the status in errorCode and
     * errorMsg, the queryId, and an optional nested extraMsg. Only DeadObjectException is
     * swallowed, and any other failure propagates to whoever called this.
     */
    private fun postCallback(
        callback: IApiCallback?,
        msg: String,
        code: Int,
        queryId: String?,
        extraMsg: Bundle? = null
    ) {
        DmpLog.debug(TAG, "postCallback: queryId=$queryId, code=$code, msg=$msg")
        val bundle = Bundle()
        bundle.putInt("errorCode", code)
        bundle.putString("errorMsg", msg)
        bundle.putString("queryId", queryId)
        if (extraMsg != null) {
            bundle.putBundle("extraMsg", extraMsg)
        }
        try {
            callback?.onResult(0, "", bundle)
        } catch (e: DeadObjectException) {
            DmpLog.error(TAG, "postCallback error,binder is dead")
        }
    }

    /**
     * Progress replies use errorCode -8 and put the percentage under errorCodeProgress. A dead
     * remote removes the caller's indexingCallbackMap entry, and a null caller maps to the "" key.
     */
    private fun postProgressCallback(
        caller: String?,
        callback: IApiCallback?,
        queryId: String?,
        progress: Int
    ) {
        DmpLog.debug(TAG, "postProgressCallback: queryId=$queryId, progress=$progress")
        val msg = Bundle()
        msg.putInt("errorCode", -8)
        msg.putString("errorMsg", "AI ASK create index")
        msg.putString("queryId", queryId)
        msg.putInt("errorCodeProgress", progress)
        try {
            callback?.onResult(0, "", msg)
        } catch (e: DeadObjectException) {
            indexingCallbackMap.remove(caller ?: "")
            DmpLog.error(TAG, "postCallback error,binder is dead")
        }
    }

    /**
     * Sends progress to every registered indexing callback with an empty queryId.
     * ConcurrentHashMap iteration tolerates the removals that postProgressCallback makes on dead
     * binders during this loop.
     */
    fun postProgressCallback(progress: Int) {
        indexingCallbackMap.forEach {
            postProgressCallback(it.key, it.value, "", progress)
        }
    }

    inner class SettingObserver : ContentObserver(null) {

        /**
         * This is a plain HashMap, and it is only touched inside the synchronized methods of this
         * class.
         */
        private val aidlCallbacks = HashMap<String, IApiCallback?>()

        @Synchronized
        fun registerAidlCb(appId: String?, cb: IApiCallback?) {
            // A null appId or callback is ignored. Registering the same appId again replaces its
            // callback.
            if (appId != null && cb != null) {
                aidlCallbacks[appId] = cb
            }
        }

        @Synchronized
        fun unregisterAidlCb(appId: String?) {
            if (appId != null) {
                aidlCallbacks[appId] = null
                aidlCallbacks.remove(appId)
            }
        }

        /**
         * @param appId send to whom
         */
        private fun notifySettingsChange(appId: String, cb: IApiCallback?, msg: String, code: Int) {
            // Exceptions from onResult are not caught here; they propagate to onChange, which
            // drops that callback.
            DmpLog.info(TAG, "notifySettingsChange: to=$appId code=$code, msg=$msg")
            val bundle = Bundle()
            bundle.putInt("errorCode", code)
            bundle.putString("errorMsg", msg)
            cb?.onResult(0, "", bundle)
        }

        @Synchronized
        fun clear() {
            // Empties the callback map and also unregisters this observer from DmpSettings.
            aidlCallbacks.clear()
            DmpSettings.unregisterObserver(this)
        }

        @Synchronized
        override fun onChange(selfChange: Boolean) {
            DmpLog.debug(TAG, "com_oplus_dmp_aiAsk_switch has changed $selfChange")
            // With nobody registered, the setting is not read.
            if (aidlCallbacks.isEmpty()) {
                return
            }
            var code: Int
            var msg: String
            // A value of 1 maps to code 0, "Dmp permitted". Any other value, for example 0, maps
            // to -9, "Dmp not permitted".
            val currentStatus =
                AppSettings.Global.getInt(
                    ContextUtils.getContext().contentResolver,
                    "com_oplus_dmp_aiAsk_switch"
                )
            if (currentStatus == 1) {
                msg = "Dmp permitted"
                code = 0
            } else {
                msg = "Dmp not permitted"
                code = -9
            }
            // An explicit iterator is used so that a callback whose delivery throws any Exception,
            // including a dead binder, can be removed in the middle of the loop.
            aidlCallbacks.iterator().let { iterator ->
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val cb = entry.value
                    val appId = entry.key
                    try {
                        notifySettingsChange(appId, cb, msg, code)
                    } catch (e: Exception) {
                        DmpLog.report(
                            TAG,
                            "notifySettingsChange error when notify $appId, remove its callback, $e"
                        )
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * Adapts engine ResultCallback results to the remote callback, possibly over many calls per
     * query. Once aidlCallback is cleared, every later result is silently dropped.
     */
    inner class InnerAiSearchCallback(private var aidlCallback: IApiCallback?) : ResultCallback {
        override fun onResult(
            code: Int,
            content: String,
            info: String,
            finish: Boolean,
            msg: String,
            queryId: String?,
            action: Intent?,
            actions: Bundle?
        ) {
            try {
                aidlCallback?.let { cb ->
                    val bundle = Bundle()
                    bundle.putInt("errorCode", code)
                    bundle.putString("content", content)
                    bundle.putString("docInfo", info)
                    bundle.putBoolean("isCompleted", finish)
                    bundle.putString("errorMsg", msg)
                    bundle.putString("queryId", queryId)
                    bundle.putParcelable("actionIntent", action)
                    bundle.putBundle("actionIntents", actions)
                    cb.onResult(0, "", bundle)
                }
            } catch (e: Exception) {
                // Other failures are reported to the same callback through notifyException with
                // -10. If that callback is dead by then, postCallback swallows the error.
                if (e !is DeadObjectException) {
                    DmpLog.errorWithThrowable(TAG, "InnerAiSearchCallback call back error", e)
                    notifyException("InnerAiSearchCallback exception: $e", aidlCallback, queryId)
                } else {
                    DmpLog.error(TAG, "doAISearchCallback error,binder is dead")
                    aidlCallback = null
                }
            }

            // 返回完成后不再持有callback
            if (finish) {
                aidlCallback = null
            }
        }
    }

    private fun addIndexStatusCallback(
        callback: IApiCallback?,
        queryId: String?,
        type: String
    ) {
        // The listener key is the type string, for example type_aiAsk followed by the caller,
        // which reads "null" when the caller is null. Each of the three handled outcomes replies,
        // removes the listener and clears aiAskCallTimes for every caller; other status changes
        // are ignored.
        WorkStatusMonitor.addWorkStatusListener(type, object : WorkStatusMonitor.WorkStatusListener {
            override fun onWorkStateChange(
                workResource: String,
                workName: String,
                workStatus: WorkStatusMonitor.WorkStatus
            ) {
                // A completed index wins over the status of the individual work item.
                if (IndexCheckManager.indexCreateComplete) {
                    postCallback(callback, "dmp index is ready", 0, queryId)
                    WorkStatusMonitor.removeWorkStatusListener(type)
                    aiAskCallTimes.clear()
                    DmpLog.info(TAG, "index ready")
                } else if (workStatus == WorkStatusMonitor.WorkStatus.SUCCESS &&
                    WorkStatusMonitor.isAllWorkFinished()
                ) {
                    // Clears the ForegroundOCRService setting only on this branch, where the last
                    // work item succeeded and all work is finished.
                    DmpSettings.setBoolean("ForegroundOCRService", false)
                    postCallback(callback, "dmp index is ready", 0, queryId)
                    WorkStatusMonitor.removeWorkStatusListener(type)
                    aiAskCallTimes.clear()
                    DmpLog.info(TAG, "index ready")
                } else if (workStatus == WorkStatusMonitor.WorkStatus.FAIL_OTHER) {
                    // FAIL_OTHER replies 100007. Other failure statuses leave the listener
                    // registered.
                    aiAskCallTimes.clear()
                    postCallback(
                        callback,
                        "dmp indexing error",
                        100007, queryId
                    )
                    WorkStatusMonitor.removeWorkStatusListener(type)
                    DmpLog.report(TAG, "index error")
                }
            }
        })

    }

    override fun apiCall(apiName: String, bundle: Bundle?, cb: IApiCallback?) {
        DmpLog.info(TAG, "apiCall apiName=$apiName caller=${bundle?.getString("caller")}/$binderCaller")
        // queryId comes from the nested queryParams and is null when that bundle or key is absent.
        // It is used in replies for most APIs.
        val queryParams = bundle?.getBundle("queryParams")
        val queryId = queryParams?.getString("queryId")
        val caller = bundle?.getString("caller")
        // Only a non-blank caller that differs from the stored one overwrites binderCaller.
        if (caller != binderCaller && !caller.isNullOrBlank()) {
            binderCaller = caller
        }
        try {
            when (apiName) {
                "doAiAskCheckReady" -> {
                    // Overwrites the shared version, storing -1 if the key is missing.
                    bundle?.let {
                        val sdkVersion = it.getLong("AiAskVersionCode", -1)
                        aiAskVersion = sdkVersion
                        DmpLog.info(TAG, "sdk version $sdkVersion")
                    }
                    // The lambda first forwards the result once to any callback parked by an
                    // earlier unsupported doAiAsk from this caller, skipping codes -9 and -99, and
                    // then always replies to the current callback. For example, if A's doAiAsk was
                    // refused and A's check then yields 0, both callbacks get 0 and the parked one
                    // is removed.
                    AISearchManager.checkAiAskAvailability(
                        aiAskVersion,
                        caller,
                        true,
                        permissionSet,
                        aiAskCallTimes,
                        postCallback = { msg: String, code: Int, queryId: String? ->
                            if (code != -9 && code != -99 && caller != null) {
                                val registeredCallback = aiAskCallbackMap[caller]
                                if (registeredCallback != null) {
                                    postCallback(registeredCallback, msg, code, queryId)
                                    aiAskCallbackMap.remove(caller)
                                }
                            }
                            postCallback(cb, msg, code, queryId)
                        }
                    )
                }

                "doAiAsk" -> {
                    // The version resets to -1 when the key is absent or the bundle is null.
                    this.aiAskVersion = bundle?.getLong("AiAskVersionCode", -1) ?: -1L
                    // checkAiAskSupport replies through the lambda on its own, so a refusal needs
                    // no further reply here.
                    val isSupport = AISearchManager.checkAiAskSupport(
                        aiAskVersion,
                        caller,
                        postCallback = { msg: String, code: Int, queryId: String? ->
                            postCallback(cb, msg, code, queryId)
                        })
                    if (isSupport) {
                        caller?.let {
                            // The first supported call from a caller stores 1 and the next one
                            // stores 2.
                            val times = aiAskCallTimes[it]?.plus(1) ?: 1
                            aiAskCallTimes[it] = times
                        }
                        val query = bundle?.getString("query")
                        // This edits the same nested Bundle that queryParams read above, so caller
                        // and version reach aiSearch through queryParams.
                        bundle?.getBundle("queryParams")?.apply {
                            putString("caller", caller)
                            putLong("AiAskVersionCode", this@DMPBinder.aiAskVersion)
                        }
                        // The listener is registered before the search, so the client can also
                        // receive "dmp index is ready" or 100007 when indexing ends.
                        addIndexStatusCallback(cb, queryId, "type_aiAsk$caller")
                        aiSearch(apiName, true, caller, query, queryParams, cb)
                    } else {
                        DmpLog.error(TAG, "no support ai ask")
                        // Parks the callback for the next doAiAskCheckReady. With a null caller or
                        // callback nothing is parked, and no reply is sent beyond the one from the
                        // lambda.
                        caller?.let {
                            if (cb != null) {
                                aiAskCallbackMap[it] = cb
                            }
                        }
                    }
                }

                "doAIAskAuth" -> {
                    // Needs a non-null bundle but reads nothing from it. The stub placed in
                    // authData lets the activity send the user's choice back, which is forwarded
                    // as errorCode with the queryId.
                    bundle?.let {
                        val ctx = ContextUtils.getContext()
                        val authorizeBundle = Bundle()
                        authorizeBundle.putBinder(
                            "doAIAskAuth",
                            object : IApiCallback.Stub() {
                                override fun onResult(code: Int, appId: String?, msg: Bundle?) {
                                    // for aiAsk
                                    postCallback(
                                        cb,
                                        "AI ASK user grant",
                                        code,
                                        queryId
                                    )
                                }
                            }
                        )
                        // With brennoSupportVersion true, the CTA activity is shown only while the
                        // protocol is not agreed; otherwise the switch is turned on directly and 0
                        // is replied. With it false, the general authorize activity is shown.
                        if (SuperBrennoSettingData.brennoSupportVersion()) {
                            if (!AiSearchRequestHandler.isCtaProtocolAgreed) {
                                val intent = Intent(ctx, AiAskCTAAuthorizeActivity::class.java)
                                with(intent) {
                                    putExtra("launchFromSDk", true)
                                    putExtra("sdkVersion", aiAskVersion)
                                    putExtra("authData", authorizeBundle)
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // a non-activity context, and CLEAR_TASK replaces any existing
                                    // task of that activity.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                }
                                ctx.startActivity(intent)
                            } else {
                                SuperBrennoSettingData.setAiAskEnable(true)
                                postCallback(
                                    cb,
                                    "AI ASK turn on switch",
                                    0,
                                    queryId
                                )
                            }
                        } else {
                            val intent = Intent(ctx, AiAskAuthorizeActivity::class.java)
                            with(intent) {
                                putExtra("launchFromSDk", true)
                                putExtra("sdkVersion", aiAskVersion)
                                putExtra("authData", authorizeBundle)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                            ctx.startActivity(intent)
                        }

                    }

                }

                "doAISearchAuth" -> handleAIAgree(cb, queryId)
                "doLogInAiAsk" -> handleAIUnitLogin(cb, queryId)
                "doRegisterAiAsk" -> {
                    // The first registration creates the shared observer and registers it for the
                    // switch key. Later registrations add the callback and then unregister and
                    // re-register the same observer.
                    var settingObserver = this.settingObserver
                    if (settingObserver == null) {
                        settingObserver = SettingObserver()
                        this.settingObserver = settingObserver
                        settingObserver.registerAidlCb(caller, cb)
                        DmpSettings.registerObserver("com_oplus_dmp_aiAsk_switch", settingObserver)
                    } else {
                        settingObserver.registerAidlCb(caller, cb)
                        DmpSettings.unregisterObserver(this.settingObserver)
                        DmpSettings.registerObserver(
                            "com_oplus_dmp_aiAsk_switch",
                            this.settingObserver
                        )
                    }
                }

                "doUnRegisterAiAsk" -> {
                    // This unregisters the shared observer for all callers and then drops only
                    // this caller's callback. Callbacks left for other callers get no
                    // notifications until another doRegisterAiAsk registers the observer again.
                    DmpSettings.unregisterObserver(this.settingObserver)
                    this.settingObserver?.unregisterAidlCb(caller)
                }

                "doRequestRecommendQuery" -> {
                    bundle?.let {
                        val sdkVersion = it.getLong("AiAskVersionCode", -1)
                        this.aiAskVersion = sdkVersion
                        DmpLog.info(TAG, "sdk version $sdkVersion")
                    }
                    val incompleteQuery = bundle?.getString("inCompleteQuery")
                    val params = bundle?.getBundle("queryParams")
                    val isSupport = AISearchManager.checkAiAskSupport(
                        this.aiAskVersion,
                        caller,
                        postCallback = { msg: String, code: Int, queryId: String? ->
                            postCallback(cb, msg, code, queryId)
                        })
                    // When supported, the request is dropped with no reply unless caller,
                    // callback, params and queryId are present, queryId is non-empty and the query
                    // is 1 to 8 characters long. For example, "weather today", at 13 characters,
                    // is dropped.
                    if (isSupport) {
                        if (caller != null && cb != null && params != null && queryId != null) {
                            if (queryId.isNotEmpty() && !incompleteQuery.isNullOrEmpty() && incompleteQuery.length <= MAX_RECOMMEND_QUERY_LENGTH) {
                                handleRecommendQueryRequest(
                                    caller,
                                    queryId,
                                    incompleteQuery,
                                    QueryCallback(cb),
                                    params
                                )
                            }
                        }
                        return
                    } else {
                        DmpLog.error(TAG, "no support ai ask")
                        return
                    }
                }

                "doCreateIndex" -> {
                    // Registers the callback for broadcast progress and adds a listener for the
                    // final index status, even when the bundle is null.
                    caller?.let {
                        if (cb != null) {
                            indexingCallbackMap[it] = cb
                        }
                    }
                    addIndexStatusCallback(cb, queryId, "type_createIndex$caller")
                    val idxBundle = Bundle()
                    idxBundle.putBinder(
                        "doIndex",
                        object : IApiCallback.Stub() {
                            // Results from the create-index activity with code -8 become a
                            // progress reply carrying the current total progress, and any other
                            // code is forwarded as is.
                            override fun onResult(code: Int, appId: String?, msg: Bundle?) {
                                if (code == -8) {
                                    postProgressCallback(
                                        caller,
                                        cb,
                                        queryId,
                                        IndexProgressHelper.getTotalProgress()
                                    )
                                } else {
                                    postCallback(
                                        cb,
                                        "AI ASK create index",
                                        code,
                                        queryId
                                    )
                                }
                            }
                        })
                    // A null bundle stops here with no reply, after the callback and listener
                    // registrations above.
                    if (bundle == null) return
                    val showError = IndexCheckManager.checkIndexState(true)
                    val indexFinish = WorkStatusMonitor.isIndexFinished()
                    // The early reply is given only when indexing is unfinished, an index or task
                    // exists and no dialog is needed: -8 if a task is running, otherwise 0. Every
                    // other case, including a finished index, launches the activity and replies
                    // -2.
                    if (!indexFinish && showError.hasIndexOrTask && !showError.showActivity) {
                        if (WorkStatusMonitor.hasRunningTask()) {
                            postCallback(
                                cb,
                                "dmp indexing",
                                -8,
                                queryId
                            )
                            return
                        } else {
                            postCallback(
                                cb,
                                "dmp index is ready",
                                0,
                                queryId
                            )
                            return
                        }
                    } else {
                        DmpLog.info(TAG, "start CreateIndexActivity")
                        // The activity is launched on the main thread and receives idxBundle so
                        // that its results come back through the stub above.
                        Handler(Looper.getMainLooper()).post {
                            CreateIndexActivity.Companion.launch(
                                isUpgrade = showError.isUpgrade,
                                isAiAsk = true,
                                bundle = idxBundle
                            )
                        }
                        BuriedManager.getInstance()
                            .submit(BuriedModel.createIndexDialogEvent(showError.isUpgrade))
                        postCallback(
                            cb,
                            "dmp index not ready",
                            -2,
                            queryId
                        )
                        return
                    }
                }

                "doTurnOnSwitch" -> {
                    SuperBrennoSettingData.setAiAskEnable(true)
                    postCallback(cb, "AI ASK turn on switch", 0, queryId)
                }

                "doAiSearch" -> {
                    val query = bundle?.getString("query")
                    val queryParams = bundle?.getBundle("queryParams")
                    // With newApi set, this runs in AI ask mode using the caller inside
                    // queryParams rather than the top-level caller. Otherwise it is legacy global
                    // search with no caller.
                    if (queryParams != null && queryParams.getBoolean("newApi")) {
                        aiSearch(
                            apiName,
                            true,
                            queryParams.getString("caller"),
                            query,
                            queryParams,
                            cb
                        )
                    } else {
                        // 原globalSearch
                        aiSearch(apiName, false, null, query, queryParams, cb)
                    }
                }
                "doSniffingMixSearch" -> {
                    // Unlike aiSearch, this path skips the availability and readiness checks. The
                    // order is: empty query gives -6, then the embedding cache is warmed, then a
                    // null caller gives -8.
                    val startTime = System.currentTimeMillis()
                    val query = bundle?.getString("query")
                    val params = bundle?.getBundle("queryParams")?.apply {
                        putString("caller", caller)
                    }
                    if (query.isNullOrEmpty()) {
                        postCallback(
                            cb,
                            "query can't be null or empty",
                            -6,
                            queryId
                        )
                        return
                    }
                    if (query.isNotEmpty()) {
                        AISearchHelper.addEmbeddingCache(query)
                    }
                    val callbackWrap = InnerAiSearchCallback(cb)
                    if (caller == null) {
                        DmpLog.info(TAG, "AiAsk without caller, just drop it")
                        postCallback(
                            cb,
                            "AiAsk without caller, just drop it",
                            -8,
                            queryId
                        )
                    } else {
                        AISearchManager
                            .startMixAiAsk(caller, query, params, callbackWrap)
                        // Measured after startMixAiAsk returns, so the traced time includes that
                        // call, unlike aiSearch, which measures before starting.
                        val timeCost =
                            (System.currentTimeMillis() - startTime).toString()
                        AIAskEvent.traceQuery(params, query, timeCost, 0, "mixSearchV3")
                    }
                }
                "doSniffingAiAsk" -> {
                    // A missing query becomes "". With a null caller, nothing starts and no reply
                    // is sent.
                    val query = bundle?.getString("query") ?: ""
                    val params = bundle?.getBundle("queryParams")?.apply {
                        putString("caller", caller)
                    }
                    val callbackWrapper = InnerAiSearchCallback(cb)
                    caller?.let {
                        AISearchManager
                            .startSniffingAiAsk(it, query, params, callbackWrapper)
                    }
                }
                "doMixSearch" -> {
                    // Same shape as doSniffingAiAsk, but it starts vector AI ask. A null caller
                    // again gives no reply.
                    val query = bundle?.getString("query") ?: ""
                    val queryParams = bundle?.getBundle("queryParams")?.apply {
                        putString("caller", caller)
                    }
                    val callbackWrapper = InnerAiSearchCallback(cb)
                    caller?.let {
                        AISearchManager
                            .startVectorAiAsk(it, query, queryParams, callbackWrapper)
                    }
                }

                "doStopAiAsk" -> {
                    bundle?.let {
                        val queryParams = it.getBundle("queryParams")
                        // getInt gives 0 for a missing key; requestFrame is null only when
                        // queryParams itself is missing. No reply is sent for this API.
                        val requestFrame = queryParams?.getInt("requestFrame")
                        if (caller != null) {
                            AISearchManager.updateRequestStatus(caller, queryId, requestFrame)
                        } else {
                            DmpLog.report(TAG, "no caller")
                        }
                    }
                }

                "fullUpdateIndex" -> {
                    // checking low battery state
                    if (PowerUtils.isLowPower()) {
                        // On low battery the toast is shown on the main thread, the full update
                        // still starts with true, and -1001 is replied at once with an empty
                        // queryId.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                ContextUtils.getContext(),
                                R.string.ai_update_index_low_battery1,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        FullIndexManager.updateFullIndex(true)
                        postCallback(cb, "full update index result", -1001, "")
                    } else {
                        // Otherwise the full-index activity receives a stub, and every code it
                        // reports is forwarded to the client.
                        val launchBundle = Bundle().apply {
                            putBinder("call_binder", object : IApiCallback.Stub() {
                                override fun onResult(code: Int, errorMsg: String?, msg: Bundle?) {
                                    postCallback(cb, "full update index result", code, "")
                                }
                            })
                        }
                        AiAskFullIndexActivity.startActivity(caller ?: "", launchBundle)
                    }
                }

                "doChunksToReferences" -> bundle?.let { handleChunksToReferences(cb, caller, it) }
                "doRequestPermission" -> handleGrantPermission(cb, queryId)
                "doAgreeCTA" -> {
                    // Unlike doAIAskAuth, this always shows the CTA activity, whatever the current
                    // agreement state.
                    bundle?.let {
                        val ctx = ContextUtils.getContext()
                        val intent = Intent(ctx, AiAskCTAAuthorizeActivity::class.java)
                        val authorizeBundle = Bundle().apply {
                            putBinder("doAIAskAuth", object : IApiCallback.Stub() {
                                override fun onResult(code: Int, appId: String?, msg: Bundle?) {
                                    // for aiAsk
                                    postCallback(
                                        cb,
                                        "AI ASK user agree CTA",
                                        code,
                                        queryId
                                    )
                                }
                            })
                        }
                        with(intent) {
                            putExtra("launchFromSDk", true)
                            putExtra("sdkVersion", aiAskVersion)
                            putExtra("authData", authorizeBundle)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }
                        ctx.startActivity(intent)
                    }
                }

                "traceEvent" -> {
                    // The whole bundle is handed to the event tracker, and no reply is sent.
                    bundle?.let { AIAskEvent.traceSdkEvent(it) }
                }

                "abilityChunkRoute" -> {
                    bundle?.let { searchResultChunkRoute(cb, caller, bundle) }
                }

                "abilityRoute" -> {
                    // Falls back to binderCaller, the last caller seen by this binder, when the
                    // bundle has none.
                    bundle?.let { searchResultRoute(bundle, caller ?: binderCaller) }
                }

                "feedbackClickEvents" -> {
                    // A missing clickEvents key is ignored without a reply.
                    bundle?.getString("clickEvents")?.let { handleRecommendQueryClickEvents(it) }
                }

                "downloadModel" -> handleDownloadModel(cb, caller)
                "launchPasswordActivity" -> {
                    // The encrypt-jump activity reports the unlock result through this stub, and
                    // the code is forwarded with the queryId.
                    val authorizeBundle =
                        Bundle().apply {
                            putBinder("privacy_binder_callback", object : IApiCallback.Stub() {
                                override fun onResult(code: Int, appId: String?, msg: Bundle?) {
                                    postCallback(
                                        cb,
                                        "AI ASK unlock encrypt pwd",
                                        code,
                                        queryId
                                    )
                                }
                            })
                        }
                    val ctx = ContextUtils.getContext()
                    val intent = Intent(ctx, JumpEncryptActivity::class.java)
                    intent.putExtra("privacy_bundle_data", authorizeBundle)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
                else -> postCallback(cb, "api name no supported", -6, queryId)
            }
        } catch (e: Exception) {
            // A dead client is only logged. Any other exception thrown synchronously by a handler
            // replies -10 to the same callback through notifyException.
            if (e !is DeadObjectException) {
                DmpLog.errorWithThrowable(TAG, "api call exception", e)
                notifyException("apiCall caught exception: $e", cb, queryId)
            } else {
                DmpLog.reportWithThrowable(TAG, "aiSearch call back error, binder died $e", e)
            }
        }
    }

    private fun downloadModel(contextCallback: IApiCallback?, isAiAsk: Boolean, caller: String?) {
        // Creates a new downloader for each request, and that downloader replies to the callback
        // itself.
        val downloader = PluginDownloader()
        downloader.downloadModel(contextCallback, isAiAsk, caller)
    }

    private fun checkPermission(permission: String): Boolean {
        // This checks whether this app holds the permission, not whether the calling app does.
        val result = ContextCompat.checkSelfPermission(ContextUtils.getContext(), permission)
        return result == PermissionChecker.PERMISSION_GRANTED
    }

    companion object {
        private const val TAG = "DMPBinder"
        /**
         * Upper bound, in characters, on the partial query accepted by doRequestRecommendQuery;
         * lengths 1 to 8 pass.
         */
        private const val MAX_RECOMMEND_QUERY_LENGTH = 8
        /**
         * These runtime permissions are checked in order by handleGrantPermission and are passed
         * to the AI ask readiness and availability checks.
         */
        val permissionSet = setOf(
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_CALENDAR"
        )
    }
}
