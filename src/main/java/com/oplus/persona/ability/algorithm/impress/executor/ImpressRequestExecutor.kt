/*
 * Sends one POST per request and suspends the caller until the HTTP callback answers. sendRequest
 * builds the URL from the method name and turns the request into a JSON body and headers through
 * the injected generators. It hands StreamCallback the continuation. StreamCallback resumes with
 * the parsed result when successHandler returns non-null. Otherwise it resumes with an
 * ImpressRequestResultException built from failureHandler or from the transport error.
 */
package com.oplus.persona.ability.algorithm.impress.executor

import com.oplus.persona.ability.algorithm.impress.exception.ImpressRequestResultException
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest
import com.oplus.persona.common.aiclient.CloudEnvRouter
import com.oplus.persona.common.http.HttpCallback
import com.oplus.persona.common.http.OkHttpHelper
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Impress 请求执行器, 回调Callback
 * @param T 请求参数类型
 * @param R 成功返回结果类型
 */
open class ImpressRequestExecutor<T, R>(
    private val aidlInterfaceMethod: String,
    private val requestRawGenerator: (T) -> String,
    private val paramGenerator: (T) -> Map<String, String>,
    private val successHandler: (String) -> R?,
    private val failureHandler: (String) -> Pair<Int, String>,
) {

    companion object {
        private const val TAG = "BaseImpressOperator"
    }

    /**
     * The cast to T is unchecked, so a request of the wrong subtype fails only inside the
     * generators. Only the first element of the pair from buildUrl is used.
     */
    open suspend fun sendRequest(request: BaseImpressRequest) = suspendCancellableCoroutine<Any> {
        val pair = CloudEnvRouter.buildUrl(method = aidlInterfaceMethod)
        OkHttpHelper.postAsync(
            url = pair.first,
            jsonBody = requestRawGenerator(request as T),
            callback = buildCallback(it, successHandler, failureHandler),
            headers = paramGenerator(request as T)
        )
    }

    private fun buildCallback(
        it: CancellableContinuation<Any>,
        responseParser: (String) -> R?,
        failureParser: (String) -> Pair<Int, String>
    ): StreamCallback<R> = StreamCallback(responseParser, it, failureParser)

    /**
     * 解析成功时以结果恢复协程, 否则以 [ImpressRequestResultException] 恢复
     */
    class StreamCallback<R>(
        private val responseParser: (String) -> R?,
        private val continuation: CancellableContinuation<Any>,
        private val failureParser: (String) -> Pair<Int, String>
    ) : HttpCallback {
        override fun onSuccess(data: String, msg: String) {
            // A null parse result counts as failure, so a successful HTTP reply can still end as
            // an exception. The same body then goes to failureParser for its code and message.
            responseParser(data)?.let {
                PsnLog.instance.infoLazy(TAG) { formatSuccessLog(it) }
                continuation.resume(it)
            } ?: run {
                val (code, message) = failureParser(data)
                PsnLog.instance.errorLazy(TAG) { formatFailureLog(code, message) }
                continuation.resumeWithException(ImpressRequestResultException(code, message))
            }
        }

        // Transport failures resume with the raw errCode, and a null message becomes Unknown
        // error.
        override fun onError(errCode: Int, errMsg: String?) {
            PsnLog.instance.error(
                TAG,
                "onError errCode: $errCode, errMsg: $errMsg"
            )
            continuation.resumeWithException(
                ImpressRequestResultException(
                    errCode,
                    errMsg ?: "Unknown error"
                )
            )
        }

        private fun formatSuccessLog(value: R): String = "onStream result: $value"

        private fun formatFailureLog(code: Int, message: String): String =
            "onStream result is null, code: $code, message: $message"
    }

}
