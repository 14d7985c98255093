/*
 * Declares a step that inspects an AI answer result and may rewrite it in place: errorCode,
 * content, docInfo and errorMsg are var so an implementation can replace them, while the other
 * fields stay fixed.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.resultproccess

import android.content.Intent
import android.os.Bundle

interface AiAskResultHandler {
    fun handle(params: AiAskResultParams)

    data class AiAskResultParams(
        var errorCode: Int,
        var content: String,
        var docInfo: String,
        val isCompleted: Boolean,
        var errorMsg: String,
        val queryId: String?,
        val action: Intent?,
        val extra: Bundle?
    )
}
