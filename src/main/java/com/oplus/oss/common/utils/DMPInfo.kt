package com.oplus.oss.common.utils

import com.oplus.content.OplusFeatureConfigManager
import com.oplus.coreapp.appfeature.AppFeatureProviderUtils
import com.oplus.oss.testmode.TestModeManager
import com.oplus.oss.common.utils.ContextUtils.getContext
import com.oplus.oss.util.DebugLogger
import kotlin.jvm.JvmStatic

/**
 * A process-wide singleton that caches whether AI ask is enabled, read from the app-feature
 * provider on first use, and derives local-search LLM support and sell mode from that answer.
 */
class DMPInfo {

    companion object {

        private val sharedInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DMPInfo()
        }

        @JvmStatic
        fun getInstance() : DMPInfo {
            return sharedInstance
        }
    }

    /**
     * Null means the provider has not been queried yet, and once set the value is never reset.
     */
    @Volatile
    private var mIsAiAskSupported: Boolean? = null

    /**
     * Whether AI ask is supported on this device
     * @return true: supported
     */
    fun isAiAskSupported(): Boolean {
        // This unlocked check skips the lock once cached, and queryAiAskSupport checks again under
        // the lock, so the provider is read at most once.
        if (mIsAiAskSupported == null) {
            queryAiAskSupport()
        }
        return mIsAiAskSupported ?: false
    }

    fun isLocalSearchLlmSupported() : Boolean {
        // Local-search LLM support is reported only when AI ask is off.
        if (isAiAskSupported()) {
            return false
        }
        val resolver = getContext().contentResolver
        return AppFeatureProviderUtils.c(resolver, "oplus.software.support_localsearch_llm", false)
    }

    fun isSellMode() : Boolean {
        // Test mode makes this true whatever the feature config says.
        if (TestModeManager.getInstance().isEnabled) {
            DmpLog.info("DMPInfo","Test mode is equivalent to sell mode")
            return true
        }
        if (isAiAskSupported()) {
            val pmsSellMode = try {
                OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.pms_sellmode")
            } catch (e: Throwable) {
                null
            }
            if (pmsSellMode == true) {
                return true
            }
        }
        return false
    }

    @Synchronized
    fun queryAiAskSupport() {
        if (mIsAiAskSupported == null) {
            val resolver = getContext().contentResolver
            // Only the value 1 means supported, so the default 0 or any other value gives false.
            mIsAiAskSupported = com.oplus.coreapp.appfeature.AppFeatureProviderUtils.e(resolver,
                "com.oplus.dmp.aiask_enable", 0
            ) == 1
        }
        // This logs on every call, even when the value is already cached.
        DebugLogger.log("DMPInfo", "query aiask support $mIsAiAskSupported")
    }
}
