package com.oplus.persona.business.engine.core.api.impl

import android.content.Context
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineConfig
import com.oplus.persona.ability.dispatcher.multiprocess.verify.ProcessContextVerifier
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.business.engine.core.api.AiEngine
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.core.task.manager.QueryEngineTaskManager
import com.oplus.persona.business.engine.core.task.manager.UpdateEngineTaskManager
import com.oplus.persona.common.context.AppContextHolder
import kotlinx.coroutines.runBlocking

/**
 * Base class for AI engine implementations
 *
 * This abstract class provides a standardized base for all AI engine implementations in the system.
 * It handles common setup, configuration management, and task manager initialization. Each concrete
 * engine implementation should extend this class.
 *
 * @param IN The input data type for the engine
 * @param OUT The output data type for the engine
 */
abstract class BaseAiEngine<IN : Any, OUT : Any> : AiEngine<IN, OUT> {

    /**
     * These are created lazily on first access. The abstract build methods therefore never run
     * inside the base constructor, before subclass fields are initialised. Default lazy is
     * synchronized, so each instance is built once.
     */
    val updateManager: UpdateEngineTaskManager<IN, OUT> by lazy(
        initializer = ::createUpdateManager
    )

    val queryManager: QueryEngineTaskManager<IN, OUT> by lazy(
        initializer = ::createQueryManager
    )

    val converter: BundleConverter<IN, OUT> by lazy(
        initializer = ::createConverter
    )

    /**
     * This is null when no config matches this engine id. The null result is cached, so the lookup
     * is not retried.
     */
    val config: EngineConfig? by lazy(
        initializer = ::createConfig
    )

    private fun createConfig(): EngineConfig? {
        return EngineConfigManager.findEngineConfig(getEngineId())
    }

    private fun createQueryManager(): QueryEngineTaskManager<IN, OUT> {
        return QueryEngineTaskManager(
            repository = createModel()
        )
    }

    private fun createUpdateManager(): UpdateEngineTaskManager<IN, OUT> {
        return UpdateEngineTaskManager(
            taskConfig = buildTaskEntity()
        )
    }

    /**
     * This runs in the base constructor, before any subclass initialiser. javaClass is the
     * concrete engine class.
     */
    init {
        // Verify the process context when an AI engine is initialized
        ProcessContextVerifier().verifyRunningProcess(AppContextHolder.appContext, javaClass)
    }

    abstract fun createModel(): HistoryStore<IN, OUT>

    abstract fun buildTaskEntity(): TaskEntity<IN, OUT>

    open fun onAttach(context: Context) {}

    abstract fun createConverter(): BundleConverter<IN, OUT>

    /**
     * runBlocking blocks the calling thread until the update task finishes.
     */
    open fun update(input: IN): Result<OUT?> {
        return runBlocking {
            updateManager.execute(input)
        }
    }

    /**
     * This blocks the calling thread until the query task finishes.
     */
    open fun query(input: IN): Result<OUT> {
        return runBlocking {
            queryManager.execute(input)
        }
    }
}
