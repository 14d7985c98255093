/*
 * Holds process-wide tracking state. It keeps one session id, a random UUID created when the
 * object first loads, and a sale-mode flag computed on first read. The current language stays "zh"
 * until refreshLanguage runs. Two concurrent string-keyed maps are exposed for shared use across
 * threads.
 */
package com.oplus.persona.ability.dataadapt.trace

import com.oplus.persona.common.context.AppContext
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.SearchResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 跟踪会话管理类
 *
 * 用于生成和管理会话标识ID。
 */
object TrackingSessionManager {

    val sessionId: String = generateSessionId()

    private val saleModeLazy = lazy { computeSaleMode() }

    var curLanguage: String = "zh"
        private set

    /**
     * Declared after sessionId so it copies the generated value; if it were moved above, it would
     * read an uninitialized field.
     */
    val fallbackSessionId: String = sessionId

    val traceIdMap = ConcurrentHashMap<String, String>()

    val timestampMap = ConcurrentHashMap<String, Long>()

    /**
     * 生成一个新的UUID作为会话标识ID。
     *
     * @return 生成的UUID字符串
     */
    fun generateSessionId(): String {
        val requestId = UUID.randomUUID().toString()
        PsnLog.debugLazy("TrackingSessionManager") { "createId: requestId=$requestId" }
        return requestId
    }

    val saleModeFlag: String
        get() = if (isSaleMode) "1" else "0"

    val isSaleMode: Boolean
        get() = saleModeLazy.value

    private fun computeSaleMode(): Boolean {
        val saleMode = SearchResult.isSaleModeEnabled(AppContext.instance.appContext)
        PsnLog.debugLazy("TrackingSessionManager") { "isSaleMode = $saleMode" }
        return saleMode
    }

    fun refreshLanguage() {
        // Takes the language of the first configured locale; for example, an en-US locale gives
        // "en".
        curLanguage = AppContext.instance.appContext.resources.configuration.locales[0].language
        PsnLog.debugLazy("TrackingSessionManager") { "updateCurLanguage curLanguage=$curLanguage" }
    }
}
