/*
 * A content provider that routes call() requests to command handlers built from an injected
 * EngineService. The command factory is built lazily: the service is looked up in the injector, an
 * EmptyLazy is used when it is missing, and a null service leaves the factory null. Each call
 * first checks the feature flag, then runs beforeCall, then asks the factory for a handler by
 * method name. If the feature is off, or the handler, extras or result is missing, the call falls
 * back to the base provider's call.
 */
package com.oplus.persona.business.engine

import android.content.Context
import android.os.Bundle
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.business.engine.core.command.Command
import com.oplus.persona.business.engine.core.command.CommandHandler
import com.oplus.persona.business.engine.core.command.factory.CommandFactory
import com.oplus.persona.business.engine.core.common.BusinessContentProvider
import com.oplus.persona.common.di.Injector
import com.oplus.persona.common.log.PsnLog

class PersonaAICommandProvider : BusinessContentProvider() {


    /**
     * Computed once, on first access. Kotlin's lazy also caches a null result, so a failed
     * resolution means every later call falls through to the base provider.
     */
    private val commandFactory: CommandFactory? by lazy {
        createCommandFactory()
    }

    private fun createCommandFactory(): CommandFactory? {
        // 1. inject
        val defaultLazyApi: Lazy<EngineService<Bundle, Bundle>?> =
            if (Injector.lazyInstances[EngineService::class to null] == null) {
                // A missing registration is reported and replaced by EmptyLazy, whose value is
                // always null, so createCommandFactory returns null instead of throwing.
                Injector.reportError("the class of [${EngineService::class.simpleName}] are not injected")
                EmptyLazy()
            } else {
                Injector.lazyInstances[EngineService::class to null]
                        as Lazy<EngineService<Bundle, Bundle>?>
            }

        // 2. create api instance
        val api = resolveApi(defaultLazyApi) ?: return null
        // create factory with retrieve api instance

        return CommandFactory(api)
    }

    /**
     * 解析api实例
     * @param defaultLazyApi api注入点
     */
    protected fun resolveApi(defaultLazyApi: Lazy<EngineService<Bundle, Bundle>?>): EngineService<Bundle, Bundle>? {
        return defaultLazyApi.value
    }


    override fun onInitialize(context: Context) {
        PsnLog.instance.debug(logTag(), "initialize...")
    }

    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?
    ): Bundle? {
        PsnLog.instance.debug(logTag(), "call method: $method")
        // When the feature is unavailable, beforeCall and the factory are never touched.
        if (!isPersonaFeatureAvailable()) {
            PsnLog.instance.debug(logTag(), "isPersonaFeatureAvailable false , quit this call")
            return super.call(method, arg, extras)
        }
        beforeCall()

        // 使用Factory中的handler来处理命令
        val handler: CommandHandler<Bundle, Bundle>? = commandFactory?.getHandler(method)
        if (handler != null) {
            // A Command is built only from non-null extras, so a call without extras skips the
            // handler and falls back to the base call.
            val commandResult = extras?.let { Command(method, it) }
                ?.let { handler.handle(it) }
            if (commandResult != null) {
                return commandResult
            }
        }
        return super.call(method, arg, extras)
    }

    /**
     * Exists so createCommandFactory always has a Lazy to resolve. isInitialized reports false and
     * value is always null.
     */
    class EmptyLazy : Lazy<Nothing?> {
        override val value: Nothing?
            get() = null

        override fun isInitialized(): Boolean {
            return false
        }
    }
}
