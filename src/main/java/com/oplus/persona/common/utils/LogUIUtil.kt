/*
 * Forwards log lines to a shared flow that other code must assign to _logFlow before anything is
 * emitted. Until then, emitLogContent only warns, and it writes the text to the debug log when
 * debug logging is on.
 */
package com.oplus.persona.common.utils

import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object LogUIUtil {

    private const val TAG = "LogUIUtil"

    lateinit var _logFlow: MutableSharedFlow<String>

    private val sharedLogFlowLazy: Lazy<SharedFlow<String>> = lazy {
        createSharedLogFlow()
    }

    private fun createSharedLogFlow(): SharedFlow<String> {
        return _logFlow.asSharedFlow()
    }

    @JvmStatic
    suspend fun emitLogContent(logContent: String) {
        if (::_logFlow.isInitialized) {
            // emit may suspend until subscribers take the value, depending on how the flow was
            // built.
            _logFlow.emit(logContent)
        } else {
            PsnLog.warn(TAG, "no available logflow")
            if (LogSwitch.isDebugEnabled()) {
                PsnLog.debug(TAG, "logContent:$logContent")
            }
        }
    }
}
