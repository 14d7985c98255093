/*
 * Turns a model transfer result into a user persona record, stores it, and then updates polling
 * and per-source progress state. Both stores are looked up in the injector's lazy map at
 * construction. When a key is absent, an error is reported and a null-yielding fallback is used,
 * so later writes quietly do nothing. In process, the record is built and put into the persona
 * store. Then the poll id is cleared and each source's max doc id is written to the status store.
 * Those status writes run only when the persona store is present.
 */
package com.oplus.persona.business.engine.userportrait.processor.result

import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.business.engine.core.task.execution.TaskExecution
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.userportrait.data.model.UserPersonaData
import com.oplus.persona.business.engine.userportrait.data.model.access.AccessModel
import com.oplus.persona.business.engine.userportrait.data.model.transfer.ModelTransferResult
import com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm.AlgorithmSourceData
import com.oplus.persona.common.aiclient.AiClient
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.Logger
import kotlin.Lazy

class ResultHandleProcessor : TaskProcessor<ModelTransferResult, UserPersonaData> {

    companion object {
        private const val TAG = "ai.engine.business.user.portrait.ResultHandleProcessor"
    }

    private val processName: String = "handle_result"

    private var enabled: Boolean = false

    private val personaDataStore: Lazy<DataModel<AccessModel, UserPersonaData>?>
    private val statusStore: Lazy<DataModel<String, String>?>

    init {
        // Each store is keyed by the pair of the DataModel class and a name, so several DataModel
        // stores can coexist. The cast to the generic Lazy type is unchecked because of erasure.
        personaDataStore = if (Injector.lazyInstances[Pair(DataModel::class, "UserPersonaData")] == null) {
            Injector.reportError("the class of [${DataModel::class.simpleName}] are not injected")
            FallbackPersonaDataLazy()
        } else {
            Injector.lazyInstances[Pair(DataModel::class, "UserPersonaData")] as Lazy<DataModel<AccessModel, UserPersonaData>?>
        }
        statusStore = if (Injector.lazyInstances[Pair(DataModel::class, "UserPortraitProcessorStatusData")] == null) {
            Injector.reportError("the class of [${DataModel::class.simpleName}] are not injected")
            FallbackStatusLazy()
        } else {
            Injector.lazyInstances[Pair(DataModel::class, "UserPortraitProcessorStatusData")] as Lazy<DataModel<String, String>?>
        }
    }

    /**
     * Reports the enabled flag, which is initialized to false.
     */
    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun getName(): String {
        return this.processName
    }

    /**
     * 构建用户画像数据
     * @param execution 处理器执行上下文
     * @param modelResult 模型处理结果
     * @return 用户画像数据
     */
    fun buildPersonaData(execution: TaskExecution, modelResult: ModelTransferResult): UserPersonaData {
        // Builds the record from the execution context's client id, the current time in
        // milliseconds and the model result's persona info.
        return UserPersonaData(
            0L,
            "",
            AiClient.getClientId(execution.getContext()),
            System.currentTimeMillis(),
            modelResult.getPersonaInfo()
        )
    }

    /**
     * 获取持久化仓库
     */
    fun getStatusStore(): DataModel<String, String>? {
        // Reads value on every call, which resolves the Lazy; with the fallback this returns null.
        return statusStore.value
    }

    /**
     * 获取用户画像存储仓库
     */
    private fun getPersonaDataStore(): DataModel<AccessModel, UserPersonaData>? {
        return personaDataStore.value
    }

    /**
     * 处理模型结果并生成用户画像数据
     * @param modelResult 算法结果
     * @param execution 处理器执行上下文
     * @return 用户画像数据
     */
    override suspend fun process(modelResult: ModelTransferResult, execution: TaskExecution): UserPersonaData {
        // 构建数据
        val personaData = buildPersonaData(execution, modelResult)
        // 存储用户画像
        val dataKey: AccessModel = AccessModel.create()
        // The poll reset and doc id updates happen only when a persona store exists; otherwise the
        // record is still logged and returned without being saved.
        getPersonaDataStore()?.let {
            val result = it.put(dataKey, personaData)
            // Runs after the put, so the poll id is cleared only once the new record has been
            // passed to the store.
            resetPersonaPolling()
            // 更新资源文件的doc id
            updateDataResourceDocId(modelResult.getAlgorithmResult().sourceData)
        }
        Logger.info(TAG, "persona data info is ${personaData.personaInfo}")
        return personaData
    }

    /**
     * 重置用户画像轮询id
     */
    suspend fun resetPersonaPolling() {
        // 更新轮询id为空
        Logger.info(TAG, "resetPersonaPolling...")
        // Writes an empty poll id under a fixed key; a null status store makes this do nothing.
        getStatusStore()?.put("user_portrait_poll_id", "")
    }

    /**
     * 更新数据源的docId
     */
    suspend fun updateDataResourceDocId(list: List<AlgorithmSourceData>) {
        Logger.info(TAG, "updateDataResourceDocId, list size is ${list.size}")
        // Each key is the source name plus _doc_id. For example, a source named calendar with max
        // doc id 42 stores "42" under calendar_doc_id. An empty list writes nothing.
        list.forEach { sourceData ->
            // 更新数据源的doc id
            getStatusStore()?.put("${sourceData.sourceName}_doc_id", sourceData.maxDocId.toString())
        }
    }
}
