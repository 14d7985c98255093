/*
 * Looks up the DMP account token by the request's requestID and writes its token and device ID
 * into the request. Empty strings are written when no token is found.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer

import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.utils.DMPAccountManager

internal class RequestTokenCompleter : RequestParameterCompleter {
    @Throws(InterruptedException::class)
    override fun complete(request: MutableMap<String, Any>) {
        val dmpToken = DMPAccountManager.getTokenInfo(request["requestID"]?.toString())
        request["token"] = dmpToken?.token ?: ""
        request["deviceID"] = dmpToken?.deviceID ?: ""
    }

    companion object
}
