/*
 * Runs one step of a task pipeline that turns collected source data into a user persona. Both the
 * poller and the status store are looked up once in Injector.lazyInstances when the object is
 * built; if either is missing, it becomes a lazy holding null. Each call to process resets the
 * shared AlgorithmHandler and builds a new GenPersonaAbilityHandler from those two values. It then
 * either generates the persona or polls for it by a stored id. Missing input or a null persona
 * ends the task with an intercept exception, so no result is returned.
 */
package com.oplus.persona.business.engine.userportrait.processor.algorithm

import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.algorithm.genpersonaability.data.UserPersona
import com.oplus.persona.ability.dispatcher.scheduler.polling.AbsPoller
import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.business.engine.core.task.execution.TaskExecution
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptAndResetException
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.userportrait.data.constant.PortraitConstants
import com.oplus.persona.business.engine.userportrait.data.model.transfer.ModelTransferResult
import com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm.AlgorithmSourceData
import com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm.AlgorithmTransferData
import com.oplus.persona.business.engine.userportrait.ipc.client.PortraitIpcClient
import com.oplus.persona.business.engine.userportrait.processor.algorithm.handler.AlgorithmHandler
import com.oplus.persona.business.engine.userportrait.processor.algorithm.handler.GenPersonaAbilityHandler
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.Logger
import kotlin.Lazy

/**
 * [ModelAlgorithmProcessor] is the 'run model algorithm' processor: it generates the user persona from the source data,
 * or polls it by the poll id kept in the status data.
 */
class ModelAlgorithmProcessor :
    TaskProcessor<AlgorithmTransferData, ModelTransferResult> {
    private val taskName = "run_model_algorithm"
    private val handlerLazy = lazy {
        AlgorithmHandler()
    }

    // Injected poller, or a lazy holding null when it is not injected.
    @Suppress("UNCHECKED_CAST")
    private val pollerLazy: Lazy<AbsPoller<String, UserPersona>?> = run {
        // The key pairs the class with a name, so the lookup is made only once, when the processor
        // is created; an entry injected later is not seen by this instance.
        val key = AbsPoller::class to PortraitConstants.pollerKey()
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${AbsPoller::class.simpleName}] are not injected")
            PollerFallbackLazy()
        } else {
            Injector.lazyInstances[key] as Lazy<AbsPoller<String, UserPersona>?>
        }
    }

    // Injected status data, or a lazy holding null when it is not injected.
    @Suppress("UNCHECKED_CAST")
    private val statusLazy: Lazy<DataModel<String, String>?> = run {
        val key = DataModel::class to "UserPortraitProcessorStatusData"
        if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${DataModel::class.simpleName}] are not injected")
            StatusFallbackLazy()
        } else {
            Injector.lazyInstances[key] as Lazy<DataModel<String, String>?>
        }
    }
    /**
     * isReady returns this flag as is, and it is visible to the whole module.
     */
    internal var ready: Boolean = false

    override fun isReady(): Boolean = ready

    override fun getTaskName() = taskName

    private fun getPoller() = pollerLazy.value

    /**
     * A source whose dataList is null becomes a SourceData with an empty list, so this list is
     * empty only when data.sourceData has no entries.
     */
    private fun toSourceDataList(data: AlgorithmTransferData): List<SourceData> = data.sourceData.map {
        AlgorithmSourceData.toSourceData(it)
    }

    private fun getHandler() = handlerLazy.value

    private fun getStatusStore() = statusLazy.value

    override suspend fun process(
        data: AlgorithmTransferData,
        execution: TaskExecution
    ): ModelTransferResult {
        Logger.log(TAG, "process input list data is $data")
        val handler = getHandler()
        // The handler comes from a lazy and is shared by every call, so it is reset before each
        // run.
        handler.reset()
        val processor = GenPersonaAbilityHandler(getPoller(), getStatusStore())
        // When no status store is injected, pollId is null and the generation branch is taken.
        val pollId = getStatusStore()?.load("user_portrait_poll_id")
        // Without a stored poll id the persona is generated from the source data, otherwise it is polled by that id.
        val personaData = if (pollId.isNullOrBlank()) {
            val sourceDataList = toSourceDataList(data)
            // This counts sources, not rows: a single source with no field values still passes.
            if (sourceDataList.isEmpty()) {
                PortraitIpcClient.reportSourceLost(execution.taskId)
                // The loss is reported for this task id before the reset exception is thrown.
                throw TaskInterceptAndResetException("source data is lost")
            }
            processor.generatePersona(sourceDataList, execution.context)
        } else {
            processor.fetchPersonaByPolling(pollId)
        }
        // Either branch can give null; the deferral for this task is requested before the
        // intercept exception is thrown.
        if (personaData == null) {
            handler.deferExecution(execution.taskId, 600000L)
            throw TaskInterceptException("user persona data is empty, no need to continue")
        }
        // The original input is kept next to the persona so that later steps receive both.
        return ModelTransferResult(data, personaData)
    }

    /**
     * These fallbacks always give null and report isInitialized as false, so callers fall back to
     * the null handling in process.
     */
    private class PollerFallbackLazy : Lazy<AbsPoller<String, UserPersona>?> {
        override val value = null

        override fun isInitialized(): Boolean = false
    }

    private class StatusFallbackLazy : Lazy<DataModel<String, String>?> {
        override val value = null

        override fun isInitialized(): Boolean = false
    }

    companion object {
        private const val TAG = "ai.engine.business.user.portrait.ModelAlgorithmProcessor"
    }
}
