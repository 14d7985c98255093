/*
 * Runs every clean task registered in the injector under the CleanTask type, lowest priority value
 * first, then resets the engine config switches and notifies config observers. It returns a Bundle
 * whose result_state says whether the run succeeded. An atomic flag lets only one run proceed at a
 * time, and a concurrent call fails at once instead of waiting.
 */
package com.oplus.persona.business.clean.client

import android.os.Bundle
import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.business.engine.config.ConfigRegistry
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

internal class CleanAppClient {
    private val running = AtomicBoolean(false)

    /**
     * runBlocking blocks the calling thread until the whole run, timeout included, has finished.
     */
    fun execute(bundle: Bundle?): Bundle = runBlocking {
        PsnLog.i("CleanAppClient", "cleanApp")
        // Records whether this call set the flag, so a rejected call leaves another call's flag
        // alone.
        var acquired = false
        runCatching {
            // A run longer than 3000 ms throws a timeout exception, which runCatching turns into
            // an error bundle.
            withTimeout(3000L) {
                // If the flag is already set, check throws "cleanApp is running", and the caller
                // gets result_state false.
                check(running.compareAndSet(false, true).also { acquired = it }) { "cleanApp is running" }

                // All registered clean tasks, run in order of priority
                Injector.lazyInstances
                    .filterKeys { it.first == CleanTask::class }
                    .map { it.value.value as CleanTask }
                    .sortedBy { it.priority }
                    .forEach {
                        PsnLog.i("CleanAppClient", "${it.name} cleanApp start")
                        it.clean()
                    }

                // This is reached only after every task has finished, so an exception from any
                // task skips the reset.
                EngineConfigManager.resetAllSwitches()
                ConfigRegistry.notifyObservers()

                PsnLog.i("CleanAppClient", "cleanApp end")
                Bundle().apply {
                    putBoolean("result_state", true)
                }
            }
        }.getOrElse {
            PsnLog.i("CleanAppClient", "cleanApp error: ${it.message}")
            Bundle().apply {
                putBoolean("result_state", false)
                putString("error_message", it.message)
            }
        }.also {
            // Runs after success and failure alike, so a call that set the flag always clears it.
            if (acquired) running.set(false)
        }
    }
}
