/*
 * Maps the action names "query" and "update" to handlers that share one engine service, and builds
 * the map on first access.
 */
package com.oplus.persona.business.engine.core.command.factory

import android.os.Bundle
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.business.engine.core.command.CommandHandler
import com.oplus.persona.business.engine.core.command.QueryEngineCommandHandler
import com.oplus.persona.business.engine.core.command.UpdateEngineCommandHandler

class CommandFactory(delegateService: EngineService<Bundle, Bundle>) {

    /**
     * Built once through Kotlin's default synchronized lazy, so the handlers are created on the
     * first getHandler or getHandlers call.
     */
    private val handlers: Lazy<Map<String, CommandHandler<Bundle, Bundle>>> =
        lazy { createHandlers(delegateService) }

    /**
     * Returns null for any name other than "query" or "update", and the lookup is case-sensitive.
     */
    fun getHandler(method: String) = getHandlers()[method]

    fun getHandlers() = handlers.value

    companion object {
        fun createHandlers(engineService: EngineService<Bundle, Bundle>):
                Map<String, CommandHandler<Bundle, Bundle>> {
            val handlers = mutableMapOf<String, CommandHandler<Bundle, Bundle>>()
            handlers["query"] = QueryEngineCommandHandler(engineService)
            handlers["update"] = UpdateEngineCommandHandler(engineService)
            return handlers
        }
    }
}
