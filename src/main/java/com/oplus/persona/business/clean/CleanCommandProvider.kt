/*
 * Content provider that runs clean commands: call routes the method names clean_app and
 * clean_account to lazily created clients and returns their Bundle, while other names get an empty
 * Bundle. When isPersonaFeatureAvailable is false after beforeCall, no client runs and the call
 * falls through to the superclass.
 */
package com.oplus.persona.business.clean

import android.content.Context
import android.os.Bundle
import com.oplus.persona.business.clean.client.CleanAccountClient
import com.oplus.persona.business.clean.client.CleanAppClient
import com.oplus.persona.business.engine.core.common.BusinessContentProvider
import com.oplus.persona.common.log.PsnLog

class CleanCommandProvider : BusinessContentProvider() {
    companion object {
        private fun createAccountClient() = CleanAccountClient()

        private fun createAppClient() = CleanAppClient()
    }

    override fun onInitialize(context: Context) {
    }

    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        PsnLog.warn("CleanProvider", "call method $method")
        beforeCall()
        if (isPersonaFeatureAvailable()) {
            return when (method) {
                "clean_app" -> {
                    getAppClient().execute(extras)
                }
                "clean_account" -> {
                    getAccountClient().execute(extras)
                }
                else -> {
                    PsnLog.warn("CleanProvider", "call method is not support")
                    Bundle()
                }
            }
        }
        PsnLog.traceNoop("CleanProvider", "isPersonaFeatureAvailable false , quit this call")
        return super.call(authority, method, arg, extras)
    }

    /**
     * Each client is built on the first matching call and then reused by this provider instance,
     * so CleanAccountClient's running flag spans calls.
     */
    private val accountClientLazy = lazy { createAccountClient() }

    private val appClientLazy = lazy { createAppClient() }

    internal fun getAccountClient() = accountClientLazy.value

    internal fun getAppClient() = appClientLazy.value
}
