/*
 * Rewrites a result carrying error code -10 in place into code 1000060. Content becomes a
 * localized no-result message and docInfo an empty DocInfo serialized to JSON; any other code is
 * left untouched.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.resultproccess

import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.oss.R
import com.oplus.oss.common.ai.strategy.DocInfo
import com.oplus.oss.common.utils.ContextUtils

class NoResultHandler : AiAskResultHandler {
    override fun handle(params: AiAskResultHandler.AiAskResultParams) {
        // 错误码-10表示无检索结果
        if (params.errorCode == -10) {
            params.errorCode = 1000060
            params.content = ContextUtils.getContext().getString(R.string.ai_no_search_result)
            params.docInfo = DocInfo(emptyList(), emptyList()).toJson().orEmpty()
        }
    }
}
