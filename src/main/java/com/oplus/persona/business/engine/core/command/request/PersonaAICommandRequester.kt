/*
 * Sends a named method call with a Bundle to a content provider chosen by authority, and wraps the
 * outcome as Success or Error instead of throwing.
 */
package com.oplus.persona.business.engine.core.command.request

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.oplus.persona.common.log.PsnLog

class PersonaAICommandRequester(val context: Context) {

    /**
     * 通过client和服务端交互
     *
     */
    fun request(method:String, bundle: Bundle, authority: String): Response {
        PsnLog.debug(TAG, "request: method is $method bundle is $bundle")
        // Catching Throwable turns every failure of the call into an Error, so callers must check
        // the result type.
        try {
            return Response.Success(
                    context.contentResolver.call(
                        Uri.parse("content://${authority}"),method,null, bundle
                )
            )
        } catch (e: Throwable) {
            // Falls back to a message naming the authority when the exception has none.
            val msg = e.message ?: "call provider:${authority} has error"
            PsnLog.error(TAG,"request has error, message is $msg")
            return Response.Error(msg)
        }
    }

    fun update(bundle: Bundle) = request("update", bundle, "com.oplus.persona.command")

    sealed class Response{
        data class Error(val message: String): Response()
        // The provider call may return null.
        data class Success(val data: Bundle?): Response()
    }

    companion object{
        const val TAG = "ai.engine.business.PersonaAICommandRequester"
    }
}
