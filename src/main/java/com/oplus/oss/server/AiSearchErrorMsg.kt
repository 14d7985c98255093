package com.oplus.oss.server

/**
 * Messages for the error codes that AiSearchRequestHandler returns.
 */
object AiSearchErrorMsg {
    fun getErrorMsg(errorCode: Int): String = when (errorCode) {
        -2 -> "unsupported request: no or unknown method"
        else -> "ai search error: $errorCode"
    }
}
