/*
 * Turns an access model's data-access parameters into algorithm input. It builds one DMP query
 * parameter per configured data-mining target, fetches source data through DmpRepository, and
 * wraps each converted record with a timestamp. Mode 1 queries every target from offset -1. Other
 * modes read each target's last doc id from an injected status store. If nothing is injected, a
 * Lazy whose value is null is used, so every target falls back to -1. An empty result stops the
 * task with TaskInterceptException.
 */
package com.oplus.persona.business.engine.userportrait.processor.datamining

import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.business.engine.core.task.execution.TaskExecution
import com.oplus.persona.business.engine.core.task.intercept.TaskInterceptException
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.userportrait.data.dmp.DmpQueryParam
import com.oplus.persona.business.engine.userportrait.data.dmp.repository.DmpRepository
import com.oplus.persona.business.engine.userportrait.data.model.access.AccessModel
import com.oplus.persona.business.engine.userportrait.data.model.access.DataAccessParams
import com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm.AlgorithmSourceData
import com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm.AlgorithmTransferData
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.Logger

class DataMiningProcessor : TaskProcessor<AccessModel, AlgorithmTransferData?> {
    /**
     * 表示是否是可用的
     */
    override val isEnabled = true

    /**
     * 返回当前处理的节点名称
     */
    override val name = "data_mining"

    companion object {
        const val TAG = "ai.engine.business.user.portrait.DataMiningProcessor"
    }

    /**
     * Holds the injected status store, or NullStatusDataLazy when none is registered; its value is
     * read only during incremental updates.
     */
    private val statusData: Lazy<DataModel<String, String>?>

    init {
        // 未注入时使用返回 null 的 Lazy
        val key = DataModel::class to "UserPortraitProcessorStatusData"
        // A missing key is reported through Injector.reportError instead of throwing, so the
        // processor can still be constructed without the status store.
        statusData = if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [" + DataModel::class.simpleName + "] are not injected")
            NullStatusDataLazy()
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<DataModel<String, String>?>
        }
    }

    override suspend fun process(
        data: AccessModel,
        param: TaskExecution
    ): AlgorithmTransferData? {
        val dataAccessParams = data.params
        // Null params and a null repository result are both treated as an empty list, so either
        // case ends in the interception below.
        val queryResult: List<SourceData> = if (dataAccessParams == null) {
            emptyList()
        } else {
            DmpRepository.toSourceData(
                packDataQueryParamList(dataAccessParams)
            ) ?: emptyList()
        }
        // Throwing here ends the task chain instead of passing empty transfer data downstream.
        if (queryResult.isEmpty()) {
            throw TaskInterceptException("source data is empty, no need to continue")
        }
        // The timestamp is taken after the query returns.
        val currentTime = System.currentTimeMillis()
        val sourceData = mutableListOf<AlgorithmSourceData>()
        queryResult.forEach {
            sourceData.add(AlgorithmSourceData.fromSourceData(it))
        }

        return AlgorithmTransferData(
            currentTime,
            sourceData
        )
    }

    private suspend fun packDataQueryParamList(dataAccessParams: DataAccessParams): List<DmpQueryParam> {
        Logger.i(
            TAG,
            "update mode is " + if (dataAccessParams.mode == 1) "full update" else "incremental update"
        )
        val queryDataMiningList = queryDataMiningList()
        val result = mutableListOf<DmpQueryParam>()

        for (it in queryDataMiningList) {
            // Example: in mode 0, target "x" with a stored "x_doc_id" of "42" gives
            // DmpQueryParam("x", 42). A missing or non-numeric value gives -1, the same as a full
            // update.
            val index = if (dataAccessParams.mode == 1) {
                -1L // 全量更新，所有数据重新获取
            } else {
                // 增量更新，读取上次结果，获取获取的数据偏移
                statusData.value?.get("${it}_doc_id")?.toLongOrNull()
                    ?: -1L
            }
            Logger.i(TAG, "packDataQueryParamList, target is $it, docId is $index")
            result.add(DmpQueryParam(it, index))
        }
        return result
    }

    private fun queryDataMiningList(): List<String> {
        // The target names come from engine configuration for the user portrait engine id, and
        // their order sets the order of the query parameters.
        val list = EngineConfigManager.configHelper.getDataMiningList(
            EngineType.USER_PORTRAIT_ENGINE.engineId
        )
        Logger.i(TAG, "queryDataMiningList: $list")
        return list
    }

    /**
     * Yields null and never reports itself as initialized, so incremental lookups fall through to
     * the -1 offset.
     */
    class NullStatusDataLazy : Lazy<DataModel<String, String>?> {
        override val value: DataModel<String, String>?
            get() = null

        override fun isInitialized(): Boolean {
            return false
        }
    }
}
