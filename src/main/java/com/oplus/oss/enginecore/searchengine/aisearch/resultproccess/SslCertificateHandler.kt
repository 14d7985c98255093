/*
 * Rewrites a result with error code 100105 in place into code 1000060, with a localized
 * invalid-certificate message, a fixed errorMsg and an empty DocInfo JSON; other codes pass
 * through unchanged.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.resultproccess

import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.oss.R
import com.oplus.oss.common.ai.strategy.DocInfo
import com.oplus.oss.common.utils.ContextUtils

class SslCertificateHandler : AiAskResultHandler {
    override fun handle(params: AiAskResultHandler.AiAskResultParams) {
        if (params.errorCode == 100105) {
            params.errorCode = 1000060
            // The ?. call and orEmpty make content an empty string when the context or the string
            // lookup yields null.
            params.content = ContextUtils.getContext()?.getString(R.string.ai_ssl_invalid_result).orEmpty()
            params.errorMsg = "Invalid SSL Certificate"
            params.docInfo = DocInfo(emptyList(), emptyList()).toJson().orEmpty()
        }
    }
}
