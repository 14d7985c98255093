/*
 * Handles a finished impress request result. process first stores the result through the
 * repository's updateUserBehavior, then uses the request type (looked up by modify-memory request
 * id) and the task type to decide what else to do. A query result for a create task emits its new
 * memories on ImpressResultFlow. Any non-query result replaces the user's stored memories and
 * tags, and other query results stop after the update. The repository is built lazily from the
 * app's memory database on first use, and process always returns an empty AIImpressData.
 */
package com.oplus.persona.business.engine.impress.processor.result

import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestResultData
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.model.AIImpressData
import com.oplus.persona.business.engine.impress.data.repository.MemoryCommandRepositoryImpl
import com.oplus.persona.business.engine.impress.processor.request.RequestType
import com.oplus.persona.business.engine.impress.processor.request.RequestTypeRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog

internal class ResultHandleProcessor : TaskProcessor<RequestResultData, AIImpressData> {

    override val isEnabled: Boolean = false

    private val repository: MemoryCommandRepositoryImpl by lazy {
        createRepository()
    }

    override val name: String = "result_handler"

    override suspend fun process(input: RequestResultData, context: TaskExecutionContext): AIImpressData {
        PsnLog.d(TAG) { "process input=$input \n request=${input.input}" }
        PsnLog.i(TAG, "personaEngineSwitch:${EngineConfigManager.getAppSwitchValue()}")
        repository.updateUserBehavior(
            targetPackage = input.userId,
            memories = input.memories,
            exposureTime = input.exposureTime,
            createTips = input.impressionTemplate,
            pollId = input.pollingId,
            pollingTime = input.pollingTime,
            modifyMemoryRequestMessage = input.modifyMemoryRequestMessage,
            modifyMemoryRequestId = input.modifyMemoryRequestId,
            config = input.config,
            code = input.code,
            taskType = input.taskType
        )
        // A null request id is passed to the registry as an empty string.
        val modifyMemoryRequestId = input.modifyMemoryRequestId.orEmpty()
        val requestType = RequestTypeRegistry.find(modifyMemoryRequestId)
        val isQueryRequest = (requestType == RequestType.QUERY)
        val isCreate = input.taskType == "AI_IMPRESSION_CREATE"
        // Example: for a query-type id with taskType AI_IMPRESSION_CREATE and memories with
        // statuses NEW, OLD, NEW, the two NEW entries are kept. The else branch writes to the
        // repository and yields null, because the list is only emitted for query-create results.
        val eligibleMemories = when {
            isQueryRequest && isCreate -> input.memories?.filter { it.status == "NEW" }
            isQueryRequest -> null
            else -> {
                input.memories?.let {
                    repository.replaceAllMemories(input.userId, it)
                }
                input.memoryTags?.let {
                    repository.replaceAllMemoryTags(input.userId, it)
                }
                null
            }
        }
        // A null memory list still emits, as an empty list.
        if (isQueryRequest && isCreate) {
            ImpressResultFlow.emit(eligibleMemories.orEmpty())
        }
        return AIImpressData.createEmpty()
    }

    private fun createRepository(): MemoryCommandRepositoryImpl {
        return MemoryCommandRepositoryImpl(
            MemoryDatabase.getInstance(AppContextHolder.instance.appContext).memoryDao()
        )
    }

    companion object {
        private const val TAG: String = "ai.engine.business.impress.ResultHandleProcessor"
    }
}
