/*
 * Gates and routes AI Ask requests. The availability checks run the support checks, then the DMP
 * and model checks, and report each failure to a callback as message, code and sub-code. Error
 * codes sent to older SDK versions are collapsed by the two version gates. The ask entry points
 * rewrite the query and hand a work object to the one shared RequestCenter, which the cancel and
 * status methods also use. chunksToReferences resolves referenced chunks on a trace coroutine
 * scope and delivers its result on the main thread.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.bypasssearch.BypassSearcher
import com.oplus.oss.bypasssearch.gallery.GalleryUtils
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.ai.AiConfigStatus
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.ai.strategy.FinalResult
import com.oplus.oss.common.ai.strategy.PostInputData
import com.oplus.oss.common.ai.strategy.StrategyPipelineRunner
import com.oplus.oss.common.ai.util.TraceUtil
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.AppAccessManager
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DebugFlags
import com.oplus.oss.common.utils.PowerUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.llmrequest.BypassStrategyConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.dynamicpermission.utils.PermissionUtil
import com.oplus.oss.enginecore.base.FieldStore
import com.oplus.oss.enginecore.searchengine.aisearch.llmrequestcenter.RequestCenter
import com.oplus.oss.enginecore.searchengine.aisearch.queryproccess.CallerResourceFilter
import com.oplus.oss.enginecore.searchengine.aisearch.queryproccess.SpecialQueryRewriter
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils
import com.oplus.oss.server.AiSearchRequestHandler
import com.oplus.oss.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Unified AI Search request entry point.
 *
 * Request lifecycle handling is delegated to [RequestCenter].
 */
object AISearchManager {
    private const val TAG = "AISearchManager"

    /**
     * Single RequestCenter shared by every submit, cancel and completion call in this object, so
     * all callers' work goes through the same instance.
     */
    private val requestCenter = RequestCenter()

    /**
     * Returns [errorCode] for SDK versions from 10202 on, otherwise -9.
     */
    @JvmStatic
    fun versionGatedErrorCode(version: Long, errorCode: Int): Int {
        // Example: version 10201 with errorCode -999 yields -9; version 10202 yields -999
        // unchanged.
        return if (version < 10202L) -9 else errorCode
    }

    /**
     * Same gate with a higher threshold and a different fallback. Example: version 10202 with code
     * -15 yields -11; version 10300 yields -15.
     */
    @JvmStatic
    fun versionGatedCode(version: Long, code: Int): Int {
        return if (version < 10300L) -11 else code
    }

    /**
     * Returns the interception result unchanged, choosing the hidden variant when remoteAiAsk is
     * true; a null caller is checked as an empty string.
     */
    @JvmStatic
    fun isPackageAllowedWithMode(remoteAiAsk: Boolean, msgCaller: String?): Boolean {
        return if (remoteAiAsk) {
            AppAccessManager.shouldInterceptHidden(msgCaller ?: "")
        } else {
            AppAccessManager.shouldIntercept(msgCaller ?: "")
        }
    }

    /**
     * Checks whether the given caller is allowed to initiate an AI Ask session.
     *
     * Verification steps:
     * 1. AI Ask support - caller access, settings language, AI Ask allowed state, SDK version and user agreement
     * 2. DMP and model readiness - DMP state, AIUnit model state, permissions, storage and index state
     *
     * @param aiAskVersionCode SDK version code, used for error code mapping
     * @param caller Caller package name
     * @param requestAiStateOption Request options, controlling whether to check AI state
     * @param permissionSet Required permission set
     * @param appVersionInfo App version info by caller
     * @param postCallback Callback used to return error messages
     * @return true，only when all conditions pass
     */
    @JvmStatic
    fun checkAiAskAvailability(aiAskVersionCode: Long, caller: String?, requestAiStateOption: Boolean,
                               permissionSet: Set<String>, appVersionInfo: Map<String, Int>?, postCallback: (String, Int, String) -> Unit): Boolean {
        // Taken before both checks so the traced duration covers the support and the model checks
        // together.
        val beginTime = System.currentTimeMillis()
        // These are written only from inside the callbacks below, so they stay empty for any stage
        // that reports nothing.
        var askErrorCode = ""
        var errorType = ""
        var subType = ""
        var dmpErrorCode = ""
        // The && short-circuits: the model check runs only when the support check returns true.
        // The model check can post more than once (a delayed-permission notice, or the final ready
        // marker), so dmpErrorCode and subType end up holding the last report. Example: a ready
        // result with requestAiStateOption set leaves dmpErrorCode "-2147483648" and subType "dmp
        // index is ready".
        val isAiAskValid = checkAiAskSupport(aiAskVersionCode, caller) { checkAiAskMsg, checkAskErrorCode, checkDmpErrorCode ->
            askErrorCode = checkAskErrorCode.toString()
            errorType = checkAiAskMsg
            postCallback(checkAiAskMsg, checkAskErrorCode, checkDmpErrorCode)
        } && checkDmpAndModelReady(aiAskVersionCode, requestAiStateOption, permissionSet, caller, appVersionInfo) { checkAskMsg, checkAskModelErrorCode, checkAskModelSubErrorCode ->
            dmpErrorCode = checkAskModelErrorCode.toString()
            subType = checkAskMsg
            postCallback(checkAskMsg, checkAskModelErrorCode, checkAskModelSubErrorCode)
        }
        val duration = System.currentTimeMillis() - beginTime

        // A support failure reported with code -99 is not traced. When support passes, askErrorCode
        // stays empty, so the trace records "0" and "success" and carries any model-check result
        // in dmpErrorCode and subType.
        if (askErrorCode != "-99") {
            // caller falls back to an empty string. The result flag, both stage codes and both
            // messages go into one trace event.
            AIAskEvent.traceCheckAIStateDuration(beginTime.toString(), duration.toString(), isAiAskValid, caller ?: "",
                askErrorCode.ifEmpty { "0" }, errorType.ifEmpty { "success" }, dmpErrorCode, subType)
        }
        return isAiAskValid
    }

    /**
     * check AI Ask is supported
     *
     * @param ask AI Ask SDK version code
     * @param caller Caller package name
     * @param postCallback Callback used to return error messages
     * @return true if all checks pass, otherwise false
     */
    fun checkAiAskSupport(ask: Long,
                          caller: String?, postCallback: (String, Int, String) -> Unit): Boolean {
        //check caller is in res or not
        val isThisCallerOK = RUSManager.getInstance().canAccessAiAsk(caller)
        // Example: an inaccessible caller with ask 10100 is reported with -9; with ask 10202 it is
        // reported with -999999.
        if (!isThisCallerOK) {
            postCallback("AI Ask no support", versionGatedErrorCode(ask, -999999), "")
            DmpLog.report(TAG, "AI Ask no support aiAskVersion:$ask caller:$caller")
            return false
        }

        //English
        val language = Locale.getDefault().language
        // Only the settings caller under a default-locale language of "en" is rejected; any other
        // caller, or settings in another language, continues.
        if ("com.android.settings" == caller && "en" == language) {
            postCallback("AI Ask settings no support english", versionGatedErrorCode(ask, -999999), "")
            DmpLog.report(TAG, "checkAIAskSupport: settings en not support ai ask")
            return false
        }

        //check whether ai ask is allowed
        val aiAskAllowedError = AiSearchRequestHandler.checkAiAskAllowed { message, code ->
            reportAskNotAllowed(postCallback, ask, message, code)
        }
        // A false result has already been reported through reportAskNotAllowed, which passes the
        // authorization code through the version gate.
        if (!aiAskAllowedError) return false

        //check whether the sdk version is blocked
        val sdkVersionBlocked = isSdkVersionBlocked(ask)
        // The blocked list is checked against the version narrowed to Int in isSdkVersionBlocked.
        if (sdkVersionBlocked) {
            DebugLogger.debug(TAG, "AiAskSDKVersion=false")
            postCallback("AI Ask SDK version not supported", versionGatedErrorCode(ask, -9999999), "")
            return false
        }

        //check user agree agreement or not
        val userAgree = AiSearchRequestHandler.isUserAgreeAgreement
        // Checked last here and checked again at the start of checkDmpAndModelReady with the same
        // message pattern and code -999.
        if (!userAgree) {
            DebugLogger.debug(TAG, "UserAgreeAgreement=false")
            postCallback("User agreement not accepted", versionGatedErrorCode(ask, -999), "")
            return false
        }
        return true
    }

    /**
     * Adapts the two-argument authorization callback to the three-argument postCallback,
     * version-gating the code and leaving the sub-code empty.
     */
    private fun reportAskNotAllowed(block: (String, Int, String) -> Unit, ask: Long,
                                    authMessage: String, authErrorCode: Int) {
        DebugLogger.debug(TAG, "isAiAskAllowed: false with code:$authErrorCode msg:$authMessage")
        block(authMessage, versionGatedErrorCode(ask, authErrorCode), "")
    }

    /**
     * An empty set returns true. Checking stops at the first permission not granted to this
     * process's context.
     */
    private fun hasAllPermissions(permissionSet: Set<String>): Boolean {
        for (permission in permissionSet) {
            if (ContextCompat.checkSelfPermission(ContextUtils.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Runs the readiness checks in a fixed order; the first failing check posts one report and
     * returns false. Two reports do not end the run: a granted permission delay posts code 0 and
     * continues, and with requestAiStateOption set a passing run posts Int.MIN_VALUE before
     * returning true.
     */
    fun checkDmpAndModelReady(version: Long, requestAiStateOption: Boolean, permissionSet: Set<String>,
                              caller: String?, appVersionInfo: Map<String, Int>?, postCallback: (String, Int, String) -> Unit): Boolean {

        // The config update is launched asynchronously and never changes this method's result.
        if (requestAiStateOption) {
            checkUpdateOfAiConfig()
        }

        //super power save mode
        if (PowerUtils.isSuperPowerSaveMode()) {
            postCallback("Super Save on", versionGatedErrorCode(version, -99999), "")
            DmpLog.report(TAG, "Super Save on, state ai ask not support super save")
            return false
        }

        // dmp verify
        if (!AiSearchRequestHandler.isUserAgreeAgreement) {
            postCallback("Dmp user do not agree", versionGatedErrorCode(version, -999), "")
            DmpLog.report(TAG, "Dmp user do not agree, state ai ask not support disagree")
            return false
        }

        // Unlike the neighbouring checks, this code is sent as -11 without any version gate.
        if (!AiSearchRequestHandler.useAuthorization) {
            postCallback("Dmp need permit", -11, "")
            DmpLog.report(TAG, "Dmp need permit, state dmp not auth")
            return false
        }

        if (!AiSearchRequestHandler.isCtaProtocolAgreed) {
            // Example: version 10202 turns -15 into -11, which matches the unauthorized case
            // above; from 10300 on the caller sees -15.
            postCallback("Dmp need permit", versionGatedCode(version, -15), "")
            DmpLog.report(TAG, "Dmp need permit, state dmp not agree cta")
            return false
        }

        // The check fails when this flag is true, reported as -13 from version 10300 on.
        if (AiSearchRequestHandler.isWidgetShowTurnOnAiAsk) {
            postCallback("Dmp need permit", versionGatedCode(version, -13), "")
            DmpLog.report(TAG, "Dmp need permit, state dmp switch off")
            return false
        }

        // Fails if either switch is off; both must be true to continue.
        if (!AiSearchRequestHandler.isAiAskEnabled || !AiSearchRequestHandler.isAiDataCollectEnabled) {
            postCallback("AI Ask no switch/enabled no support", -9, "")
            DmpLog.report(TAG, "AI Ask no switch/enabled no support, state ai ask not support")
            return false
        }

        // dmp model state
        val llmPluginVirtualStatus = AIEnvHelper.getLlmStatus()
        // Only status 1 passes; every other value is reported as 956.
        if (llmPluginVirtualStatus != 1) {
            postCallback("AIUnit need oppo account login", 956, "")
            DmpLog.report(TAG, "AIUnit need oppo account login, state require login")
            return false
        }
        // A null result is treated the same as a missing model and reported as 951.
        val detectData = AIEnvHelper.getDetectDataOrNull(200L, "full_search_llm")
        if (detectData == null) {
            DmpLog.report(TAG, "llm plugin detectData is null.")
            postCallback("no AIUnit Model", 951, "")
            return false
        }

        // State 6 also clears the stored "DmpIndexCreateComplete" flag before failing. State 906
        // fails with 952. Every other state falls through to the download check.
        when (detectData.state) {
            6 -> {
                DmpSettings.setBoolean("DmpIndexCreateComplete", false)
                postCallback("no AIUnit Model", 951, "")
                DmpLog.report(TAG, "no AIUnit Model,state no model")
                return false
            }
            906 -> {
                postCallback("no AIUnit Agree", 952, "")
                DmpLog.report(TAG, "no AIUnit Agree, state not agree ai unit")
                return false
            }
            else -> {
            }
        }
        // While this is false the check fails with 953.
        if (!AIEnvHelper.isSceneDownloaded()) {
            postCallback("AIUnit Model downloading", 953, "")
            DmpLog.report(TAG, "AIUnit Model downloading, model downloading")
            return false
        }

        // The file permission is checked before the caller-supplied runtime permission set.
        if (PermissionUtil.isBasicPermissionDenied("file")) {
            postCallback("no DMP read all file permission", -7, "")
            DmpLog.report(TAG, "no DMP read all file permission, state no permission")
            return false
        }

        // dmp permission verify
        if (!hasAllPermissions(permissionSet)) {
            // The stored value defaults to -1. Only a value of 1 turns a missing permission into a
            // code 0 notice and lets the checks continue; any other value fails with -7.
            val noGrant = DmpSettings.getInt("DmpPermissionNoGrant", -1)
            if (noGrant != 1) {
                postCallback("no DMP runtime permission", -7, "")
                DmpLog.report(TAG, "no DMP runtime permission, state no permission")
                return false
            } else {
                //has delayed
                postCallback("no DMP runtime permission but has delayed", 0, "")
            }
        }

        //storage
        if (StorageUtils.isLowStorageNow()) {
            // Low storage is checked only after permissions pass, and is reported as -12.
            postCallback("DMP index no Storage", -12, "")
            DmpLog.report(TAG, "DMP index no Storage, state index no storage")
            return false
        }

        // While work is running this branch always returns false. With requestAiStateOption false,
        // -2 is posted only when appVersionInfo maps the caller to 1; otherwise it returns without
        // any report. Example: {"a": 1} with caller "a" posts -2, while caller "b" or a null map
        // gives a silent false. With requestAiStateOption true, -2 is always posted.
        if (WorkStatusMonitor.isWorking()) {
            if (!requestAiStateOption) {
                if (null != appVersionInfo) {
                    val version1 = appVersionInfo[caller]
                    if (null == version1 || !(version1 == 1)) {
                        return false
                    }
                }else{
                    return false
                }

            }
            postCallback("dmp index not ready", -2, "")
            DmpLog.report(TAG, "dmp index not ready, index not ready")
            return false
        }

        // Warm-up is reached only after every earlier check has passed, just before the index
        // state is read.
        AISearchHelper.warmUpAI()
        val aiSearchIndexInfo = IndexCheckManager.checkAiAskIndexState(false)

        // No index and no running task gives -2, and no index with a running task gives -8. When
        // an index exists the check passes whether or not a task is running.
        if (!aiSearchIndexInfo.hasIndex && !aiSearchIndexInfo.hasRunningTask) {
            postCallback("dmp index not ready", -2, "")
            DmpLog.report(TAG, "dmp index not ready, error index not ready")
            return false
        } else if (!aiSearchIndexInfo.hasIndex && aiSearchIndexInfo.hasRunningTask) {
            postCallback("dmp index not ready", -8, "")
            DmpLog.report(TAG, "dmp index not ready, state indexing")
            return false
        }

        // Int.MIN_VALUE is posted as the ready marker only when the caller asked for AI state;
        // otherwise success is silent.
        if (requestAiStateOption) {
            postCallback("dmp index is ready", Int.MIN_VALUE, "")
        }
        return true
    }

    /**
     * Starts an asynchronous AI config update check unless in sell mode.
     */
    private fun checkUpdateOfAiConfig(): Boolean {
        // In sell mode nothing is launched. In every case the method returns before any update has
        // finished.
        if (DMPInfo.getInstance().isSellMode()) return true
        CoroutineScope(Dispatchers.IO).launch {
            DmpLog.info(TAG, "check AIUnit config update")
            // An update is requested when no status is recorded or when one is needed; otherwise
            // retCode is null and no timestamp is written.
            val retCode = if (AiConfigStatus.hasNoStatus()) {
                AIEnvHelper.checkAIConfigUpdate(false)
            } else if (AIEnvHelper.isNeedUpdateAIConfig()) {
                AIEnvHelper.checkAIConfigUpdate(false)
            } else {
                null
            }
            retCode?.let {
                // Codes 1 and 2 store the current time as the update timestamp. Every other code,
                // 401 included, stores -1.
                when (retCode) {
                    1 -> {
                        AiConfigStatus.setUpdateTimestamp(System.currentTimeMillis())
                        DmpLog.info(TAG, "ai config update success")
                    }
                    2 -> {
                        AiConfigStatus.setUpdateTimestamp(System.currentTimeMillis())
                        DmpLog.info(TAG, "ai config update not success but too frequently")
                    }
                    401 -> {
                        DmpLog.report(TAG, "ai config update error: $retCode")
                        AiConfigStatus.setUpdateTimestamp(-1L)
                    }
                    else -> {
                        DmpLog.report(TAG, "ai config update error: $retCode")
                        AiConfigStatus.setUpdateTimestamp(-1L)
                    }
                }
            }
        }
        return true
    }

    private fun isSdkVersionBlocked(version: Long): Boolean {
        // The Long version is narrowed with toInt before the lookup in the blocked list.
        if (RUSManager.getInstance().rusConfig.aiSearchConfig.isSdkVersionBlocked(version.toInt())) {
            DmpLog.report(TAG, "sdk is blocked!")
            return true
        }
        return false
    }

    /**
     * Resolves referenced chunks into search results and settings intents.
     *
     * Picture chunks are additionally looked up through the accessible gallery bypass sources.
     * The result is delivered on the main thread; on mismatching input sizes an empty result is returned at once.
     */
    @JvmStatic
    fun chunksToReferences(
        caller: String,
        dataTypes: List<String>,
        docIds: List<String>,
        chunkIDs: List<String>,
        supportEncrypt: Boolean,
        onResult: ((Pair<FinalResult?, ArrayList<Intent>>) -> Unit)?,
    ) {
        // Used only for the completion log; the elapsed time covers the bypass queries, the
        // filtering and the pipeline.
        val startTime = System.currentTimeMillis()
        DmpLog.info(TAG, "[caller=$caller] chunksToReferences start [dataTypes=$dataTypes] [supportEncrypt=$supportEncrypt]")
        // dataTypes and docIds must match in size. chunkIDs is read at the same indexes, so it must
        // be at least as long. This early result is delivered on the calling thread, not the main
        // thread.
        if (dataTypes.size != docIds.size || chunkIDs.size < dataTypes.size) {
            DmpLog.error(TAG, "[caller=$caller] dataTypes size ${dataTypes.size} doesn't match docIds size ${docIds.size}")
            onResult?.invoke(Pair(null, ArrayList()))
            return
        }
        // All work after the size check runs in the trace scope, and the method returns before any
        // result is ready.
        TraceUtil.getTraceScope().launch {
            val externalResources = RUSManager.getInstance().rusConfig.aiSearchConfig.externalResources
            // Each external resource becomes a strategy config keyed by its map key; a null
            // package becomes an empty string.
            val strategyConfigs = externalResources.map { (key, config) ->
                BypassStrategyConfig(key, config.recallStrategy, config.`package` ?: "")
            }
            // gallery picture sources that are accessible in this request
            val bypassConfigs = strategyConfigs.filter { config ->
                val isPictureSupported = when (config.mDataType) {
                    "Picture" -> DebugFlags.isSearchBypassed()
                    "com.oneplus.gallery#picture" -> DebugFlags.isSearchBypassed()
                    else -> false
                }
                // Picture types count only while DebugFlags.isSearchBypassed() is true. After
                // that, the config's package must pass isPackageAllowedWithMode or match the
                // caller.
                isPictureSupported && (isPackageAllowedWithMode(supportEncrypt, config.mPackage) ||
                    AppAccessManager.isPackageMatching(config.mPackage, caller))
            }
            val bypassCursors = mutableListOf<Cursor>()
            // Only docIds that are media ids and whose dataType is exactly "Picture" are
            // collected. Entries typed "com.oneplus.gallery#picture" are not collected here.
            val pictureDocIds = docIds.mapIndexed { index, docId ->
                if (GalleryUtils.isMediaId(docId) && dataTypes.getOrNull(index) == "Picture") docId else null
            }.filterNotNull()
            // Each accessible config is queried once with all picture ids. Null cursors are
            // skipped, so bypassCursors may be shorter than bypassConfigs.
            if (pictureDocIds.isNotEmpty()) {
                val searcher = BypassSearcher()
                bypassConfigs.forEach { config ->
                    searcher.queryByIds(pictureDocIds, config)?.let { bypassCursors.add(it) }
                }
            }
            DmpLog.info(TAG, "[caller=$caller] bypass search=${bypassConfigs.map { it.mDataType }}")

            val keptDataTypes = mutableListOf<String>()
            val resourceTypes = mutableListOf<String>()
            val keptDocIds = ArrayList<String>()
            val keptChunkIds = mutableListOf<String>()
            val resourceIds = mutableListOf<Int>()
            // Keeps the five lists index-aligned. An entry is kept when its mapped type has a
            // resource id or matches a bypass config, and its docId parses as a non-negative Int.
            // Example: docIds ["12", "12", "-3", "x"] all typed "Picture" keep only the first
            // entry; the second is a duplicate and the last two are invalid.
            for (i in dataTypes.indices) {
                val resourceType = AISearchHelper.mapLlmDataTypeToResource(dataTypes[i]) ?: dataTypes[i]
                val resourceId = ConfigManager.getInstance().getResourceId(resourceType)
                val isKnownType = resourceId != -1 || bypassConfigs.any { it.mDataType == resourceType }
                val isValid = isKnownType && docIds[i].toIntOrNull() != null && docIds[i].toInt() >= 0
                if (isValid) {
                    // skip docId/dataType pairs that were already collected
                    val isDuplicate = keptDocIds.indices.any { j ->
                        keptDocIds[j] == docIds[i] && keptDataTypes[j] == dataTypes[i]
                    }
                    if (!isDuplicate) {
                        keptDataTypes.add(dataTypes[i])
                        resourceTypes.add(resourceType)
                        keptDocIds.add(docIds[i])
                        keptChunkIds.add(chunkIDs[i])
                        resourceIds.add(resourceId)
                    }
                }
            }

            // fieldStores stays aligned with keptDocIds. Types known only through bypass configs
            // get a null entry because no metadata lookup is made for them.
            val fieldStores = mutableListOf<FieldStore?>()
            val settingsFieldStores = ArrayList<FieldStore?>()
            for ((resourceId, docId) in resourceIds.zip(keptDocIds)) {
                val fieldStore = if (resourceId != -1) {
                    DatabaseManager.getInstance().getMetaRecord(resourceId, docId.toInt())
                } else {
                    null
                }
                // Settings records are also collected separately so settings intents can be built
                // from them; they still stay in fieldStores.
                if (resourceId == ConfigManager.getInstance().getResourceId("settings")) {
                    settingsFieldStores.add(fieldStore)
                }
                fieldStores.add(fieldStore)
            }
            // mapNotNull drops any settings record for which no intent could be built, so the
            // intent count can be lower than the number of settings entries.
            val newIntents = ArrayList(settingsFieldStores.mapNotNull { AISearchHelper.buildSettingsIntent("settings", it) })
            // The pipeline receives the aligned kept lists together with the bypass cursors; the
            // remaining input slots are passed as null.
            val results = StrategyPipelineRunner().execute(
                PostInputData(resourceTypes, keptDocIds, keptChunkIds, fieldStores, null, bypassCursors, null, null, null)
            )
            val elapsed = System.currentTimeMillis() - startTime
            DmpLog.debug(TAG, "[caller=$caller] chunksToReferences completed in ${elapsed}ms")
            // Switches to the main thread only for the callback, so onResult runs there for every
            // non-early result.
            withContext(Dispatchers.Main) {
                onResult?.invoke(Pair(results, newIntents))
            }
        }
    }

    /**
     * Standard AI Ask entry.
     *
     * @param caller The initiator identifier (package name)
     * @param query Query statement
     * @param extra Additional parameters
     * @param callback Callback to return results to the caller process
     */
    @JvmStatic
    fun startAiAsk(
        caller: String,
        query: String,
        extra: Bundle?,
        callback: ResultCallback,
        isSessionSwitched: Boolean = false,
    ) {
        // When the caller filter returns true, the query is submitted exactly as received.
        val resolvedQuery = if (!CallerResourceFilter.applyCallerFilter(caller, extra)) {
            // 正常执行路径，重写特殊语义 query
            SpecialQueryRewriter.rewriteQueryForResource(query, extra)
        } else {
            query
        }

        // 提交 Work（RequestCenter 取消该调用方尚未完成的 Work）
        val work = AiAskWork(resolvedQuery, caller, extra, callback)
        // isSessionSwitched becomes the work's scene flag; startVectorAiAsk is the only caller
        // shown that passes true.
        work.setSceneFlag(isSessionSwitched)
        requestCenter.submitRequest(work)
    }

    /**
     * Same path as startAiAsk with the scene flag forced to true.
     */
    fun startVectorAiAsk(caller: String, query: String, extra: Bundle?, callback: ResultCallback,
    ) {
        startAiAsk(caller, query, extra, callback, true)
    }

    /**
     * Sniffing AI Ask entry point.
     *
     * Rewrites the query and, when vector sniffing is requested,
     * starts an embedding request in the background.
     *
     * @param query Query statement
     * @param extra Additional parameters
     * @param callback Callback to return results to the caller process
     */
    @JvmStatic
    fun startSniffingAiAsk(caller: String, query: String, extra: Bundle?, callback: ResultCallback) {
        // rewrite query
        val updateQuery = SpecialQueryRewriter.rewriteQueryExclusive(query, extra)
        // Embedding starts only when the rewritten query is non-empty and the extra requests
        // vector sniffing. It runs on IO without being awaited, then refreshes the access-control
        // apps.
        if (updateQuery.isNotEmpty() && extra?.getBoolean("sniffingWithVector") == true) {
            CoroutineScope(Dispatchers.IO).launch {
                DmpLog.debug(TAG, "doSniffingAiAsk: start embedding")
                SearchClientHolder.getSearchClient().embedding(updateQuery)
                AppAccessManager.refreshAccessControlApps()
            }
        }
        // Runs immediately on the calling thread and is not submitted to requestCenter, so
        // cancelRequests does not reach it.
        SniffingAiAskWork(updateQuery, caller, extra, callback).doSearch()
    }

    /**
     * Mixed AI Ask entry point (Mix AI Ask).
     */
    @JvmStatic
    fun startMixAiAsk(caller: String, query: String, extra: Bundle?, callback: ResultCallback) {
        // Same query resolution as startAiAsk, but the work is a MixAiAskWork and its scene flag
        // is always true.
        val resolvedQuery = if (!CallerResourceFilter.applyCallerFilter(caller, extra)) {
            // 正常执行路径，重写特殊语义 query
            SpecialQueryRewriter.rewriteQueryForResource(query, extra)
        } else {
            query
        }

        val work = MixAiAskWork(resolvedQuery, caller, extra, callback)
        work.setSceneFlag(true)
        requestCenter.submitRequest(work)
    }

    /**
     * AI Search entry point for legacy globalsearch flow.
     */
    @Deprecated(message = "Legacy api for export globalsearch")
    @JvmStatic
    fun startLegacyGlobalSearch(query: String, extra: Bundle?, callback: ResultCallback) {
        // Mark as coming from legacy settings flow if not present
        if ((extra != null) && !extra.containsKey("settingsAccess")) {
            // Existing values are left untouched; a null extra is passed on with no marker at all.
            extra.putBoolean("settingsAccess", true)
        }

        // cancel 之前的 legacy 请求
        requestCenter.cancel("globalsearch_legacy")

        // The fixed caller id lets cancelRequests and cancelLegacyGlobalSearch target this flow by
        // name.
        val work = AiSearchWork(
            query,
            "globalsearch_legacy",
            extra,
            callback
        )
        requestCenter.submitRequest(work)
    }

    @JvmStatic
    fun cancelRequests(caller: String) {
        requestCenter.cancel(caller)
    }

    @JvmStatic
    fun updateRequestStatus(caller: String, requestId: String?, requestStatus: Int?) {
        // Forwards the caller, id and status unchanged; null id and status are passed through as
        // they are.
        requestCenter.completeRequest(caller, requestId, requestStatus)
    }

    /**
     * Cancels the requests of the legacy globalsearch flow.
     */
    @JvmStatic
    fun cancelLegacyGlobalSearch(): Boolean {
        // Always reports true once the cancel call returns.
        cancelRequests("globalsearch_legacy")
        return true
    }

    /**
     * 检查请求携带的 AiAskVersionCode 是否不低于 10400。
     */
    fun isAiAskVersionSupported(extra: Bundle?): Boolean {
        // A null extra gives -1, and a missing key gives 0 from Bundle.getLong; both fail.
        // Example: 10400 passes and 10399 fails.
        val versionCode = extra?.getLong("AiAskVersionCode") ?: -1L
        return versionCode >= 10400L
    }
}
