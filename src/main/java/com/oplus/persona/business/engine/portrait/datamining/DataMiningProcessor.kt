/*
 * Collects the user's data-source records as the data-mining step of portrait building. It asks
 * the engine config which sources are enabled for the user-portrait engine and builds one query
 * per source, starting from the document id stored for that source and user. The data is then
 * fetched through DmpSourceRepository. An empty result stops the task with an interception
 * exception instead of passing empty data on.
 */
package com.oplus.persona.business.engine.portrait.datamining

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.portrait.data.AlgorithmTransferData
import com.oplus.persona.business.engine.portrait.data.PortraitRequest
import com.oplus.persona.business.engine.portrait.data.dmp.DmpDataQueryParam
import com.oplus.persona.business.engine.portrait.data.dmp.repository.DmpSourceRepository
import com.oplus.persona.business.engine.portrait.repository.PortraitStorage
import com.oplus.persona.common.log.PsnLog

internal class DataMiningProcessor : TaskProcessor<PortraitRequest, AlgorithmTransferData> {
    override val name: String = "data_mining"
    override var isEnabled: Boolean = false

    override suspend fun process(
        input: PortraitRequest,
        context: TaskExecutionContext
    ): AlgorithmTransferData {
        val sourceDataList = DmpSourceRepository.collectSourceData(
            params = input.queryDataMiningList()
        )
        // Throwing here means no AlgorithmTransferData is produced when every source returns
        // nothing.
        if (sourceDataList.isEmpty()) {
            throw TaskInterceptException(
                "DataMiningProcessor: source data is empty, no need to continue"
            )
        }

        // time holds the collection moment in epoch milliseconds.
        return AlgorithmTransferData(
            time = System.currentTimeMillis(),
            user = input.user,
            sourceDataList = sourceDataList
        )
    }

    /**
     * The start id is read per user from the key "<source>_doc_id"; for example, source "AIMemory"
     * reads "AIMemory_doc_id" and falls back to -1 when nothing is stored.
     */
    private fun PortraitRequest.queryDataMiningList(): List<DmpDataQueryParam> {
        val targets = EngineConfigManager.getEnabledDataSources(
            EngineType.USER_PORTRAIT_ENGINE.engineId
        )
        PsnLog.d(TAG, "queryDataMiningList: $targets")
        return targets.map { target ->
            DmpDataQueryParam(
                resourceName = target,
                startDocId = PortraitStorage
                    .getStore(user.userId)
                    .decodeLong("${target}_doc_id", -1L)
                    .also {
                        PsnLog.d(TAG, "packDataQueryParamList, target is $target, docId is $it")
                    }
            )
        }
    }

    companion object {
        private const val TAG =
            "ai.engine.business.user.portrait.DataMiningProcessor"
    }
}
