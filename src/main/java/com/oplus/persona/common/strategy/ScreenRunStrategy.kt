/*
 * Gates a run on screen state: it reads the wanted state from the merged run parameters and
 * returns whatever ScreenStateChecker reports for that state.
 */
package com.oplus.persona.common.strategy

import androidx.annotation.Keep
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.ScreenStateChecker

@Keep
class ScreenRunStrategy(override var name: String, override var configPackage: Map<String, Any?>? = null) : Strategy {
    companion object {
        const val CONFIG_KEY_NEED_SCREEN_STATE = "needScreenState"
        const val DEFAULT_NEED_SCREEN_STATE = "off"
    }

    override suspend fun run(params: Map<String, Any?>?): Boolean {
        val key = CONFIG_KEY_NEED_SCREEN_STATE
        val defaultValue = DEFAULT_NEED_SCREEN_STATE
        val needScreenState = try {

            // A String value under the key is used as is. A missing or non-String value falls back
            // to "off" and logs its class, which is null when the key is absent.
            params?.get(key)?.takeIf { it is String }?.let { params[key] as String } ?: defaultValue.also {
                if (params?.get(key) !is String) {
                    val type = params?.get(key)?.javaClass
                    PsnLog.error("takeParam", "null or unSupport type: $type, use default value")
                }
            }
        } catch (e: Throwable) {
            PsnLog.error("takeParam", "String:${params?.get(key)} to ${String::class.java.simpleName} failed, use default value")
            defaultValue
        }
        return ScreenStateChecker.check(needScreenState)
    }
}
