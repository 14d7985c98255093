package com.oplus.persona

import android.os.Bundle
import com.oplus.persona.ability.dispatcher.scheduler.IoDispatcherProvider
import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine
import com.oplus.persona.business.engine.core.api.impl.EngineServiceImpl
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryRepository
import com.oplus.persona.business.engine.core.task.entity.TaskEntity
import com.oplus.persona.business.engine.core.task.entity.TaskStatusEntity
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.common.context.AppContextHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {

    /** An engine whose task runs one processor that upper-cases the input. */
    private class EchoEngine : BaseAiEngine<String, String>() {
        override fun getEngineId() = "echo"

        override fun createModel() = object : HistoryStore<String, String> {
            override suspend fun save(key: String, value: String) = true
            override suspend fun load(key: String) = "stored:$key"
        }

        override fun createConverter() = object : BundleConverter<String, String>() {
            override fun packToBundle(data: String) = Bundle().apply { putString("out", data) }
            override fun restoreFromBundle(bundle: Bundle) = bundle.getString("in")!!
            override fun extractFromBundle(bundle: Bundle) = bundle.getString("in")!!
        }

        override fun buildTaskEntity() = TaskEntity<String, String>(
            "echo", TaskHistoryRepository(), IoDispatcherProvider.getInstance(),
            listOf(object : TaskProcessor<String, String> {
                override val name = "upper"
                override val isEnabled = false
                override suspend fun process(input: String, context: TaskExecutionContext) = input.uppercase()
            })
        )
    }

    @Test
    fun updateAndQueryReachTheRegisteredEngine() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication())
        val service = EngineServiceImpl()
        service.registerEngine("echo", EchoEngine())

        val updated = service.update(Bundle().apply { putString("engineId", "echo"); putString("in", "abc") })
        assertTrue(updated.getBoolean("call_result_state"))
        assertEquals("ABC", updated.getString("out"))

        val queried = service.query(Bundle().apply { putString("engineId", "echo"); putString("in", "k") })
        assertEquals("stored:k", queried.getString("out"))

        assertFalse(service.update(Bundle().apply { putString("engineId", "none") }).getBoolean("call_result_state"))
    }

    @Test
    fun aFinishedTaskLoadsBackAsFinished() = runBlocking {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication())
        EngineServiceImpl().apply { registerEngine("echo", EchoEngine()) }
            .update(Bundle().apply { putString("engineId", "echo"); putString("in", "abc") })
        // The run ends with a finished marker, which carries no data.
        assertEquals(TaskStatusEntity.TASK_STEP_FINISH, TaskHistoryRepository().loadStatus("echo")?.step)
    }
}
