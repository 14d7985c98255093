/*
 * Wires the user-portrait engine into the shared AI engine base and runs it in the persona
 * process. The converter and data model come from the injector, and a task entity is built around
 * the job scheduler, a task history repository and data mining, model algorithm and
 * result-handling processors. update hands its input to the task manager on the IO dispatcher and
 * returns a default empty persona at once, so callers never get the computed portrait from that
 * call.
 */
package com.oplus.persona.business.engine.userportrait

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessAffinity
import com.oplus.persona.ability.dispatcher.scheduler.DispatcherHub
import com.oplus.persona.ability.dispatcher.scheduler.JobScheduler
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.DataConverter
import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryRepository
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.userportrait.data.model.UserPersonaData
import com.oplus.persona.business.engine.userportrait.data.model.access.AccessModel
import com.oplus.persona.business.engine.userportrait.processor.algorithm.ModelAlgorithmProcessor
import com.oplus.persona.business.engine.userportrait.processor.datamining.DataMiningProcessor
import com.oplus.persona.business.engine.userportrait.processor.result.ResultHandleProcessor
import com.oplus.persona.common.di.Injector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 *  支持跨进程调用
 */

@ProcessAffinity(processName = "com.oplus.dmp:persona")
class UserPortraitAiEngine : BaseAiEngine<AccessModel, UserPersonaData>() {

    override fun getConverter(): DataConverter<AccessModel, UserPersonaData> {
        val converter: DataConverter<AccessModel, UserPersonaData>? by
            Injector.injectSingle<DataConverter<AccessModel, UserPersonaData>>(getEngineName())
        // A missing injector registration under the engine id makes this throw
        // NullPointerException.
        return converter!!
    }

    override fun getDataModel(): DataModel<AccessModel, UserPersonaData> {
        // The lookup key here is the fixed string "UserPersonaData", not the engine id.
        val dataModel: DataModel<AccessModel, UserPersonaData>? by
            Injector.injectSingle<DataModel<AccessModel, UserPersonaData>>("UserPersonaData")
        return dataModel!!
    }

    override fun getEngineName(): String {
        return EngineType.USER_PORTRAIT_ENGINE.engineId
    }

    override fun createTaskEntity(): TaskEntity<AccessModel, UserPersonaData> {
        // A new TaskHistoryRepository is created on each call.
        return TaskEntity(
            getEngineName(),
            TaskHistoryRepository(),
            JobScheduler.inst(),
            listOf(DataMiningProcessor(), ModelAlgorithmProcessor(), ResultHandleProcessor())
        )
    }

    override fun update(input: AccessModel): Result<UserPersonaData> {
        // 异步执行更新任务，立即返回默认数据
        CoroutineScope(DispatcherHub.inst().ioDispatcher()).launch {
            // Each update builds a fresh scope whose job is not kept, so nothing here waits for or
            // cancels the task.
            getTaskManager().execute(input)
        }
        // This success result holds placeholder data, whatever the launched task later does.
        return Result.success(UserPersonaData.createDefault())
    }

    companion object
}
