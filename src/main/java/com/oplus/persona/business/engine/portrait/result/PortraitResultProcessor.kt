/*
 * Takes the upload data from a finished portrait task and, for each source in its algorithm data,
 * saves that source's maxDocId in the user's portrait store. The result passed on is the poll id
 * from the input. The engine switch value is read but only logged.
 */
package com.oplus.persona.business.engine.portrait.result

import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.portrait.data.UploadUserDataTransferData
import com.oplus.persona.business.engine.portrait.repository.PortraitStorage
import com.oplus.persona.common.log.PsnLog

/**
 * 画像结果处理
 */
class PortraitResultProcessor : TaskProcessor<UploadUserDataTransferData, String> {

    companion object;

    private val taskName = "handle_result"

    override val name: String
        get() = taskName

    override val isEnabled: Boolean
        get() = cancelled

    private var cancelled: Boolean = false

    override suspend fun process(
        input: UploadUserDataTransferData,
        context: TaskExecutionContext
    ): String {
        // The user id selects which store is written, so doc ids are kept per user and per source.
        // If a source name appears twice, the later maxDocId wins.
        updateDocIds(input.algorithmData.user.userId, input.algorithmData.sourceDataList)
        return input.pollId
    }

    /**
     * 更新文档id
     */
    private fun updateDocIds(userId: String, dataSourceList: List<SourceData>) {
        PsnLog.debug(
            "ai.engine.business.user.portrait.ResultProcessor",
            "updateDataResourceDocId, list size is ${dataSourceList.size}"
        )
        val engineSwitch = EngineConfigManager.getAppSwitchValue()
        PsnLog.info(
            "ai.engine.business.user.portrait.ResultProcessor",
            "personaEngineSwitch:$engineSwitch"
        )
        dataSourceList.forEach {
            // For example, a source named "sms" with maxDocId 42 writes 42 under the key
            // "sms_doc_id".
            PortraitStorage.getStore(userId)
                .encode(it.sourceName + "_doc_id", it.maxDocId)
        }
    }
}
