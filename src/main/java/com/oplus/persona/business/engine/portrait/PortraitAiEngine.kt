/*
 * Connects the user-portrait engine to the shared engine base. It supplies the engine id and looks
 * up a bundle converter and a history store in the injector's lazy registry. It also builds the
 * task entity that lists the data-mining, algorithm and result processors. The converter is keyed
 * by its class plus the engine id, and the store by its class plus a fixed name. Updates go to a
 * coroutine on the IO dispatcher, so update returns before that work runs.
 */
package com.oplus.persona.business.engine.portrait

import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessRestricted
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.ability.dispatcher.scheduler.SingleThreadDispatcherProvider
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryRepository
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.portrait.algorithm.AlgorithmProcessor
import com.oplus.persona.business.engine.portrait.data.PortraitRequest
import com.oplus.persona.business.engine.portrait.datamining.DataMiningProcessor
import com.oplus.persona.business.engine.portrait.result.PortraitResultProcessor
import com.oplus.persona.common.di.Injector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@ProcessRestricted(processName = "com.oplus.dmp:persona")
class PortraitAiEngine : BaseAiEngine<PortraitRequest, String>() {
    companion object {}

    override fun getEngineId(): String = EngineType.USER_PORTRAIT_ENGINE.engineId

    override fun createConverter(): BundleConverter<PortraitRequest, String> {
        // The key pairs the converter class with this engine's id, so each engine can register its
        // own converter.
        val key = BundleConverter::class to getEngineId()
        // Falls back to a lazy yielding null when nothing is registered under the key
        val converterLazy: Lazy<BundleConverter<PortraitRequest, String>?> = if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${BundleConverter::class.simpleName}] are not injected")
            NullConverterLazy<BundleConverter<PortraitRequest, String>>()
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<BundleConverter<PortraitRequest, String>?>
        }
        val converter by converterLazy
        // If the null fallback was chosen, the error is only reported and this !! then throws
        // NullPointerException, so a missing registration surfaces here as an exception.
        return converter!!
    }

    override fun createModel(): HistoryStore<PortraitRequest, String> {
        // Unlike the converter, the store key uses a fixed name rather than the engine id.
        val key = HistoryStore::class to "UserPersonaData"
        // Falls back to a lazy yielding null when nothing is registered under the key
        val modelLazy: Lazy<HistoryStore<PortraitRequest, String>?> = if (Injector.lazyInstances[key] == null) {
            Injector.reportError("the class of [${HistoryStore::class.simpleName}] are not injected")
            NullModelLazy<HistoryStore<PortraitRequest, String>>()
        } else {
            @Suppress("UNCHECKED_CAST")
            Injector.lazyInstances[key] as Lazy<HistoryStore<PortraitRequest, String>?>
        }
        val model by modelLazy
        return model!!
    }

    override fun buildTaskEntity(): TaskEntity<PortraitRequest, String> {
        // Each call builds a fresh history repository, and AlgorithmProcessor in the list turns
        // AlgorithmTransferData into UploadUserDataTransferData.
        return TaskEntity(
            taskId = getEngineId(),
            history = TaskHistoryRepository(),
            scheduler = SingleThreadDispatcherProvider.getInstance(),
            processors = listOf(DataMiningProcessor(), AlgorithmProcessor(), PortraitResultProcessor())
        )
    }

    override fun update(input: PortraitRequest): Result<String> {
        // A new scope is made on every call and not kept, so this engine neither awaits nor
        // cancels the launched job.
        val scope = CoroutineScope(IoDispatcherProvider.getInstance().getCoroutineContext())
        scope.launch {
            updateManager.execute(input)
        }
        // Success with an empty string is returned at once and says nothing about whether execute
        // later succeeds.
        return Result.Companion.success("")
    }
}
