/*
 * Answers Bundle-based calls about on-device AI search by routing each request on its "method"
 * string to a handler and replying in one of two envelopes. call passes the request to
 * handleRequest. handleRequest rejects an empty or unknown method with error code -2; otherwise it
 * hands the extras to a per-method handler, which fills a fresh Bundle that wrapResult stamps with
 * errorCode 0. The companion object holds the lazily created search client and the gating flags
 * (region, RUS, locale, sell mode, Brenno settings, user consent) that the handlers and the
 * Availability checker read. Each instance keeps one piece of state of its own: the flag that
 * limits model update checks.
 */
package com.oplus.oss.server

import android.os.Bundle
import android.text.TextUtils
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.LocaleUtils
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.aisearch.SuperBrennoSettingData
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.aisearch.AISearchManager
import com.oplus.oss.service.DMPBinder
import com.oplus.oss.server.impl.BundleHandler
import com.oplus.oss.util.DebugLogger

/**
 * 请求处理器
 *
 */
class AiSearchRequestHandler : BundleHandler {

    /**
     * Lets handleIsNeedDownloadModel run the update check until the check first reports that a
     * download is needed. After that the check is skipped for the life of this handler instance.
     */
    private var needUpdateCheck = true

    /**
     * Entry point from BundleHandler. The arg string is only logged, and routing depends only on
     * the "method" key in extras.
     */
    override fun call(arg: String?, extras: Bundle): Bundle {
        val resultBundle = handleRequest(arg, extras)
        resultBundle.getInt("errorCode", -1)
        return resultBundle
    }

    /**
     * 处理请求
     */
    fun handleRequest(arg: String?, extras: Bundle): Bundle {
        DebugLogger.debug("AISearchService", "handleRequest, arg: $arg, extras: $extras")
        // A missing or empty "method" fails here before dispatch, with the same -2 code that an
        // unknown name gets.
        if (!isSupportedRequest(extras)) {
            return buildErrorResponse(-2, extras)
        }
        // Reads "method" again for the match. Any name not listed falls to the else branch, which
        // logs it and echoes the extras back inside an error response.
        return when (getMethodName(extras)) {
            "getAIAskState" -> handleGetAiAskState(extras)
            "isModelDownloading" -> handleIsModelDownloading(extras)
            "isNeedDownloadModel" -> handleIsNeedDownloadModel(extras)
            "isAiSearchAllowed" -> handleIsAiSearchAllowed(extras)
            "initAiSearch" -> handleInitAiSearch(extras)
            "setAIAskEnable" -> handleSetAiAskEnable(extras)
            "stopAiSearch" -> handleStopAiSearch()
            "checkIndexAvailable" -> handleCheckIndexAvailable()
            "aiSearchSatisfaction" -> handleSatisfaction(extras)
            else -> {
                val methodName = getMethodName(extras)
                DmpLog.error("AISearchService", "unsupported method:$methodName")
                buildErrorResponse(-2, extras)
            }
        }
    }

    /**
     * 处理 AiAsk 当前状态获取
     */
    private fun handleGetAiAskState(extras: Bundle): Bundle {
        // A missing version code reads as -1. The version and caller name go unchanged into the
        // availability check, together with the binder's permission set.
        val version = extras.getLong("AiAskVersionCode", -1)
        val caller = extras.getString("caller")
        DmpLog.info("AISearchService", "sdk version=$version caller=$caller")
        var getStatus = 0
        val bundle = Bundle()
        // The bundle is wrapped as soon as this call returns, so the "getAIAskState" key is
        // present only if the callback has already run by then. Only the state value from the
        // callback is copied into the response.
        AISearchManager.checkAiAskAvailability(
            version, caller, true, DMPBinder.permissionSet, null
        ) { errorCode, aiAskState, errorMsg ->
            getStatus = aiAskState
            bundle.putInt("getAIAskState", getStatus)
        }
        return wrapResult(bundle)
    }

    /**
     * 处理 AI 搜索是否允许
     */
    private fun handleIsAiSearchAllowed(extras: Bundle): Bundle {
        // Reads the companion gate directly; the extras are not consulted.
        val isAllowed = isAiSearchAllowed
        val bundle = Bundle().apply {
            putBoolean("isAiSearchAllowed", isAllowed)
        }
        return wrapResult(bundle)
    }

    /**
     * 处理 模型下载状态查询
     */
    private fun handleIsModelDownloading(extras: Bundle): Bundle {
        // The value is the inverse of the client's readiness. Reading ability here creates the
        // shared client through the lazy holder if no earlier call has done so.
        val isModelDownloading = !ability.isReady()
        DmpLog.info("AISearchService", "isModelDownloading:$extras, isDownloading:$isModelDownloading")
        val bundle = Bundle().apply {
            putBoolean("isModelDownloading", isModelDownloading)
        }
        return wrapResult(bundle)
    }

    /**
     * 处理 索引可用状态查询
     */
    private fun handleCheckIndexAvailable(): Bundle {
        // checkIndexState(false) returns a state object, and only its hasIndexOrTask flag is
        // reported. This is the same query that Availability.handleCheckIndexAvailable makes.
        val isIndexAvailable = IndexCheckManager.checkIndexState(false)
        val bundle = Bundle().apply {
            putBoolean("isIndexAvailable", isIndexAvailable.hasIndexOrTask)
        }
        return wrapResult(bundle)
    }

    /**
     * 处理 AI 搜索满意度
     */
    private fun handleSatisfaction(extras: Bundle): Bundle {
        // Acknowledges the call with errorCode 0 and an empty data bundle; the extras are not
        // read.
        return wrapResult(Bundle())
    }


    /**
     * Replies true without touching the search client or any setting.
     */
    private fun handleInitAiSearch(extras: Bundle): Bundle {
        val bundle = Bundle().apply {
            putBoolean("initAiSearch", true)
        }
        return wrapResult(bundle)
    }


    /**
     * 处理 模型是否需要下载查询
     */
    private fun handleIsNeedDownloadModel(extras: Bundle): Bundle {
        // An enabled client means a download is reported as needed at once; otherwise checkUpdate
        // runs only while needUpdateCheck is set. Example: isEnabled false and checkUpdate true
        // reports true and clears the flag, so the next call with isEnabled still false reports
        // false without calling checkUpdate. When checkUpdate returns false, the flag stays set
        // and the check repeats on the next call.
        var isNeedDownload = ability.isEnabled()
        if (!isNeedDownload && needUpdateCheck) {
            isNeedDownload = ability.checkUpdate()
            if (isNeedDownload) {
                needUpdateCheck = false
            }
        }
        DmpLog.info("AISearchService", "isNeedDownloadModel:$extras, isNeed:$isNeedDownload")
        val bundle = Bundle().apply {
            putBoolean("isNeedDownloadModel", isNeedDownload)
        }
        return wrapResult(bundle)
    }

    private fun isSupportedRequest(extras: Bundle): Boolean {
        val method = getMethodName(extras)
        // TextUtils.isEmpty treats null and "" alike, so an absent key and an empty string are
        // both rejected.
        return if (TextUtils.isEmpty(method)) {
            DmpLog.error("AISearchService", "isSupportedRequest: empty method")
            false
        } else {
            true
        }
    }

    private fun getMethodName(extras: Bundle): String? = extras.getString("method")

    /**
     * 处理 AI Ask 开关设置
     */
    private fun handleSetAiAskEnable(extras: Bundle): Bundle {
        // A missing key reads as false, which turns AI Ask off.
        val askEnable = extras.getBoolean("AIAskEnable", false)
        if (askEnable) {
            // Turning AI Ask on also records authorization, agreement and data collection as
            // granted; outside sell mode and Brenno versions, these are the values that
            // isAiAskWorkSupported reads. Turning it off clears only the ask switch and leaves
            // those consents as they were.
            AISearchSettingData.apply {
                setAskEnable(ContextUtils.getContext(), true)
                setUseAuthorization(true)
                setUserAgreeAgreement(true)
                setAiDataCollectEnable(ContextUtils.getContext(), true)
            }
        } else {
            AISearchSettingData.setAskEnable(ContextUtils.getContext(), false)
        }
        return wrapResult(Bundle())
    }

    /**
     * 处理 停止 AI 搜索
     */
    private fun handleStopAiSearch(): Bundle {
        // Reports the boolean from AISearchManager's cancel under "stopAiSearchResult".
        val stopResult = AISearchManager.cancelLegacyGlobalSearch()
        val bundle = Bundle().apply {
            putBoolean("stopAiSearchResult", stopResult)
        }
        return wrapResult(bundle)
    }

    /**
     * Success envelope: errorCode is always 0 and the handler's bundle sits under "data". A caller
     * can tell success from failure only by errorCode.
     */
    private fun wrapResult(data: Bundle?): Bundle {
        val resultBundle = Bundle().apply {
            putInt("errorCode", 0)
            putBundle("data", data)
        }
        DmpLog.debug("AISearchService", "result: $resultBundle")
        return resultBundle
    }

    /**
     * Failure envelope: the message is looked up from AiSearchErrorMsg by code and also logged,
     * and the caller's own extras are returned under "data".
     */
    private fun buildErrorResponse(errorCode: Int, extras: Bundle?): Bundle {
        val resultBundle = Bundle()
        val errMsg = AiSearchErrorMsg.getErrorMsg(errorCode)
        resultBundle.putInt("errorCode", errorCode)
        resultBundle.putString("errorMsg", errMsg)
        resultBundle.putBundle("data", extras)
        DmpLog.error("AISearchService", errMsg)
        return resultBundle
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so SearchClientHolder is asked once on first use
         * and the client is then shared by every handler instance.
         */
        private val aiAbilityLazy = lazy { createAiAbility() }

        private fun createAiAbility(): AiSearchService {
            return SearchClientHolder.getSearchClient()
        }

        private val ability: AiSearchService
            get() = aiAbilityLazy.value

        /**
         * 端侧离线Ai Ask (QA) 总开关
         * Whether to support QA
         */
        val isAiSearchAllowed: Boolean
            get() {
                // Region "export" turns QA off outright; any other region asks DMPInfo whether
                // local LLM search is supported.
                val qaSupport = if (OSSConfig.getInstance().getRegion() != "export") {
                    DMPInfo.getInstance().isLocalSearchLlmSupported()
                } else {
                    false
                }
                if (!qaSupport) {
                    return false
                }

                // This line is reached only when qaSupport is true, so the result comes down to
                // RUS and a mainland Chinese locale. Example: LLM supported, RUS true and locale
                // false gives false and logs all three inputs. When qaSupport is false, the getter
                // returns early without logging.
                val rusSupport = RUSManager.getInstance().isAiSearchSupported

                val localeSupport = LocaleUtils.isMainlandChinese()

                val isAllowed = qaSupport && rusSupport && localeSupport
                DmpLog.info("AISearchService", "QAFeatureSupport=$qaSupport, RUSSupport=$rusSupport, LocaleSupport=$localeSupport => isAllowed=$isAllowed")
                return isAllowed
            }

        /**
         * 端侧离线Ai Ask 功能是否可用
         * Whether Ai Ask function is available
         */
        val isAiAskWorkSupported: Boolean
            get() = if (DMPInfo.getInstance().isSellMode() || SuperBrennoSettingData.brennoSupportVersion()) {
                // Sell mode or a Brenno-supported version skips the consent checks entirely.
                true
            } else {
                // Otherwise both data collection and authorization must be on. Each one that is
                // off is logged on its own before they are combined with AND.
                val collectEnable = isAiDataCollectEnabled
                val useAuthorization = useAuthorization
                if (!collectEnable) {
                    DmpLog.info("AISearchService", "isAiAskWorkSupported false, AI Ask data collection is closed")
                }
                if (!useAuthorization) {
                    DmpLog.info("AISearchService", "isAiAskWorkSupported false, AI ask protocol is not authorized")
                }
                collectEnable && useAuthorization
            }

        /**
         * 端侧离线Ai Ask 总开关 是
         * Whether to enable ai search
         */
        val isAiAskEnabled: Boolean
            get() = if (DMPInfo.getInstance().isSellMode()) {
                // Order of precedence: sell mode first, then the Brenno widget switch, and only
                // after that the stored ask switch that handleSetAiAskEnable writes.
                true
            } else if (SuperBrennoSettingData.brennoSupportVersion()) {
                SuperBrennoSettingData.widgetAiAskEnable()
            } else {
                AISearchSettingData.askEnable(ContextUtils.getContext())
            }

        /**
         * 用户是否同意协议
         * Whether the user agreed to the agreement
         */
        val isUserAgreeAgreement: Boolean
            get() = if (DMPInfo.getInstance().isSellMode()) {
                true
            } else if (SuperBrennoSettingData.brennoSupportVersion()) {
                // On Brenno versions, agreement is the negation of the CTA-decline flag.
                !SuperBrennoSettingData.disagreeCTAProtocol()
            } else {
                AISearchSettingData.getUserAgreeAgreement(true)
            }

        /**
         * AI Ask 计算资源选项
         * Whether to use auth
         */
        val useAuthorization: Boolean
            get() = if (DMPInfo.getInstance().isSellMode() || SuperBrennoSettingData.brennoSupportVersion()) {
                true
            } else {
                AISearchSettingData.getUseAuthorization(false)
            }

        /**
         * AI Ask 数据收集是否开启
         * Whether AI Ask data collection is enabled
         */
        val isAiDataCollectEnabled: Boolean
            get() = if (DMPInfo.getInstance().isSellMode() || SuperBrennoSettingData.brennoSupportVersion()) {
                true
            } else {
                AISearchSettingData.aiDataCollectEnable(ContextUtils.getContext())
            }


        /**
         * 端侧离线Ai Ask 功能是否可以显示
         * Whether the Ai ask entry is available
         */
        fun checkAiAskAllowed(errorBlock: ((String, Int) -> Unit)? = null) = run {
            // The checks run in order and stop at the first failure, passing a message and code to
            // the optional errorBlock: RUS -999999, feature switch -99, device support -99, locale
            // -9999. Sell mode returns true without calling errorBlock, and run makes the whole
            // chain the function's Boolean result.
            if(DMPInfo.getInstance().isSellMode()) true
            else if (RUSManager.getInstance().isAiSearchSupported.not()) {
                errorBlock?.invoke("Ai Ask Rus not Support", -999999)
                DmpLog.report("AISearchService", "isAiAskAllowed Ai Ask RUS not support")
                false
            } else if (!AISearchSettingData.aiAskFeatureEnable(ContextUtils.getContext())) {
                errorBlock?.invoke("Ai Ask Feature enable not Support", -99)
                DmpLog.report("AISearchService", "isAiAskAllowed Ai Ask Feature enable not support")
                false
            } else if (DMPInfo.getInstance().isAiAskSupported().not()) {
                errorBlock?.invoke("Ai Ask Feature not Support", -99)
                DmpLog.report("AISearchService", "isAiAskAllowed Ai Ask Feature not support")
                false
            } else if (!LocaleUtils.isMainlandChinese()) {
                errorBlock?.invoke("Ai Ask Locale not Support", -9999)
                DmpLog.report("AISearchService", "isAiAskAllowed Ai Ask Locale not Support")
                false
            } else {
                true
            }
        }

        /**
         * AI ask 性能合规单上 CTA 协议是同意还是拒绝
         *
         * @value true 同意
         * @value false 拒绝
         */
        val isCtaProtocolAgreed: Boolean
            get() = DMPInfo.getInstance().isSellMode() || !SuperBrennoSettingData.brennoSupportVersion() || SuperBrennoSettingData.widgetAgreeCTAProtocol()

        /**
         *  AI Ask 功能是否可用时是否显示"开启"按钮
         *
         * @value true 显示
         * @value false 隐藏
         */
        val isWidgetShowTurnOnAiAsk: Boolean
            get() = !DMPInfo.getInstance().isSellMode() && SuperBrennoSettingData.brennoSupportVersion() && SuperBrennoSettingData.widgetShowTurnOnAiAsk()

        /**
         * Entry checks of the works and dispatch checkers: AI Ask usable, AI Ask allowed on this
         * device, and an index (or an indexing task) present.
         */
        @JvmField
        val availability = Availability()

        /**
         * isAiAskSupported calls checkAiAskAllowed with no error callback, so failures are only
         * reported to the log. handleCheckIndexAvailable makes the same index query the request
         * handler makes.
         */
        class Availability {
            // Needs both work support and the enable switch. Example: outside sell mode on a
            // non-Brenno version, with the ask switch on but data collection off, the result is
            // false.
            fun isAvailable(): Boolean = isAiAskWorkSupported && isAiAskEnabled

            fun isAiAskSupported(): Boolean = checkAiAskAllowed()

            fun handleCheckIndexAvailable(): Boolean = IndexCheckManager.checkIndexState(false).hasIndexOrTask
        }
    }
}
