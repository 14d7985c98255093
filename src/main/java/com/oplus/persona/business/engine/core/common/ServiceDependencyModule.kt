/*
 * Registers lazy factories in the Injector for the job task provider, the Bundle engine service
 * and the "persona_business" HistoryStore. Each key is a class paired with a name or null. If an
 * entry already exists, reportError is called and the earlier factory stays, so the first
 * registration wins. A factory runs only when its entry's value is first read.
 */
package com.oplus.persona.business.engine.core.common

import android.os.Bundle
import com.oplus.persona.ability.dispatcher.job.data.JobTaskProvider
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.business.engine.core.api.impl.EngineServiceImpl
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.data.repository.PendingTaskStore
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryStateStore
import com.oplus.persona.common.di.Injector

object ServiceDependencyModule {

    fun registerDependencies(){
        if (Injector.lazyInstances[JobTaskProvider::class to null] != null) {
            Injector.reportError("Object of the same class [${JobTaskProvider::class.simpleName}] type are injected")
        } else {
            val client = lazy { createLocalRepository() }
            Injector.lazyInstances[JobTaskProvider::class to null] = client
        }
        // Registered under the raw EngineService class, so lookups ignore the Bundle type
        // arguments.
        if (Injector.lazyInstances[EngineService::class to null] != null) {
            Injector.reportError("Object of the same class [${EngineService::class.simpleName}] type are injected")
        } else {
            val client = lazy { createServiceImpl() }
            Injector.lazyInstances[EngineService::class to null] = client
        }
        // DependencyModule uses this same key, and both supply a TaskHistoryStateStore, so either
        // registration order yields that type.
        if (Injector.lazyInstances[HistoryStore::class to "persona_business"] != null) {
            Injector.reportError("Object of the same class [${HistoryStore::class.simpleName}] type are injected")
        } else {
            val client = lazy { createPersonaRepository() }
            Injector.lazyInstances[HistoryStore::class to "persona_business"] = client
        }
    }

    private fun createLocalRepository(): JobTaskProvider = PendingTaskStore()

    private fun createServiceImpl(): EngineService<Bundle, Bundle> = EngineServiceImpl()

    private fun createPersonaRepository(): HistoryStore<*, *> = TaskHistoryStateStore()
}
