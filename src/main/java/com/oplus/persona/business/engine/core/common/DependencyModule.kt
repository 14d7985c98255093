/*
 * Registers lazy factories in the Injector for the KeyValueStore and the "persona_business"
 * HistoryStore, keyed by class plus an optional name, so nothing is built until first resolved.
 * When a key is already present, it calls reportError and keeps the existing entry.
 */
package com.oplus.persona.business.engine.core.common

import com.oplus.persona.ability.dispatcher.multiprocess.event.repository.KeyValueStore
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.core.data.repository.TaskHistoryStateStore
import com.oplus.persona.business.engine.core.ipc.client.repository.EventRecordRepository
import com.oplus.persona.common.di.Injector

object DependencyModule {

    fun registerDependencies(){
        if (Injector.lazyInstances[KeyValueStore::class to null] != null) {
            Injector.reportError("Object of the same class [${KeyValueStore::class.simpleName}] type are injected")
        } else {
            val client = lazy { createClientRepository() }
            Injector.lazyInstances[KeyValueStore::class to null] = client
        }
        // ServiceDependencyModule uses this same named key, so whichever module registers first
        // wins and the other reports a duplicate.
        if (Injector.lazyInstances[HistoryStore::class to "persona_business"] != null) {
            Injector.reportError("Object of the same class [${HistoryStore::class.simpleName}] type are injected")
        } else {
            val client = lazy { createDataRepository() }
            Injector.lazyInstances[HistoryStore::class to "persona_business"] = client
        }
    }

    private fun createClientRepository(): KeyValueStore = EventRecordRepository()

    private fun createDataRepository(): HistoryStore<*, *> = TaskHistoryStateStore()

}
