/*
 * Registers CleanLocalAccountDataTask in the injector under the key made of CleanTask and its
 * name, which is how CleanAppClient finds tasks by type.
 */
package com.oplus.persona.business.clean.di

import com.oplus.persona.business.clean.task.CleanLocalAccountDataTask
import com.oplus.persona.business.clean.task.CleanTask
import com.oplus.persona.common.di.Injector

internal object CleanTaskModule {

    fun register() {
        val injector = Injector.instance
        val factory: () -> CleanTask = { CleanLocalAccountDataTask() }
        val key = CleanTask::class to "CleanLocalAccountDataTask"
        // Only one task may be registered under the same type and name
        if (injector.lazyInstances[key] != null) {
            // Returns without replacing the existing entry, so a second register call keeps the
            // first registration.
            injector.reportError("Object of the same class [${CleanTask::class.simpleName}] type are injected")
            return
        }
        // lazy delays building the task until something first reads value.
        injector.lazyInstances[key] = lazy { factory() }
    }
}
