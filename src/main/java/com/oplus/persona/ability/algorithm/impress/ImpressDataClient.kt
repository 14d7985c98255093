/*
 * Routes each impress request to the executor registered for its runtime class and turns the
 * outcome into an ImpressResult. The shared executors map is keyed by the simple class name, so
 * execute picks the executor from the request object alone. A request type with no entry is
 * rejected before anything is sent. Executor results become ImpressResult.Success, other failures
 * are logged and returned as ImpressResult.Error, and coroutine cancellation passes through
 * unchanged.
 */
package com.oplus.persona.ability.algorithm.impress

import com.oplus.persona.ability.algorithm.impress.exception.RequestArgumentException
import com.oplus.persona.ability.algorithm.impress.executor.AddImpressExecutor
import com.oplus.persona.ability.algorithm.impress.executor.DeleteImpressExecutor
import com.oplus.persona.ability.algorithm.impress.executor.ImpressRequestExecutor
import com.oplus.persona.ability.algorithm.impress.executor.PollImpressExecutor
import com.oplus.persona.ability.algorithm.impress.executor.QueryImpressExecutor
import com.oplus.persona.ability.algorithm.impress.executor.QuerySnapshotExistedExecutor
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.ImpressResult
import com.oplus.persona.ability.algorithm.impress.request.query.data.PollImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.query.data.QueryImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.query.data.QuerySnapshotExistedRequest
import com.oplus.persona.ability.algorithm.impress.request.update.AddImpressRequest
import com.oplus.persona.ability.algorithm.impress.request.update.DeleteImpressRequest
import com.oplus.persona.common.log.PsnLog
import kotlin.coroutines.cancellation.CancellationException

class ImpressDataClient {
    companion object {
        val instance = ImpressDataClient()

        /**
         * Lookup is by exact simple class name, so a subclass of one of these request types gets a
         * different key and finds no executor; each new request type needs its own entry here.
         */
        private val executors: Map<String, ImpressRequestExecutor<*,*>> = mapOf(
            QueryImpressRequest::class.java.simpleName to QueryImpressExecutor(),
            PollImpressRequest::class.java.simpleName to PollImpressExecutor(),
            AddImpressRequest::class.java.simpleName to AddImpressExecutor(),
            DeleteImpressRequest::class.java.simpleName to DeleteImpressExecutor(),
            QuerySnapshotExistedRequest::class.java.simpleName to QuerySnapshotExistedExecutor(),
        )
    }

    /**
     * 统一处理方式
     * return: ImpressResult，成功时为[ImpressResult.Success]，出现异常时为[ImpressResult.Error]
     */
    suspend fun execute(request: BaseImpressRequest): ImpressResult {
        val requestName = request::class.java.simpleName
        PsnLog.debug("ImpressDataClient") {
            "execute requestName is $requestName requestID is: ${request.requestID}"
        }
        // The cast widens the star-projected executor so sendRequest accepts the base request,
        // relying on each key being paired with the executor built for that class. A missing entry
        // throws outside the try below, so the caller gets the exception itself, not an
        // ImpressResult.Error.
        @Suppress("UNCHECKED_CAST")
        val executor = executors[requestName] as ImpressRequestExecutor<BaseImpressRequest, *>?
            ?: throw RequestArgumentException("Unsupported request type!")
        return try {
            val result = executor.sendRequest(request)
            ImpressResult.Success(result)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (requestThrowable: Throwable) {
            PsnLog.error("ImpressDataClient", "execute has exception", requestThrowable)
            ImpressResult.Error(requestThrowable)
        }
    }
}
