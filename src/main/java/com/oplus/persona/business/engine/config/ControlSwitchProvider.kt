/*
 * A content provider with a single working method, update, which resets the persona switches. Any
 * other method name gets an empty Bundle, without beforeCall being run. For update, the status
 * extra is read and defaults to -100 when extras or the key are absent. Only status -1 resets
 * every switch through EngineConfigManager and notifies ConfigRegistry observers; other values are
 * just logged. The reply has result_state true unless an exception was thrown, in which case it is
 * false and error_message is added.
 */
package com.oplus.persona.business.engine.config

import android.content.Context
import android.os.Bundle
import com.oplus.persona.business.engine.core.common.BusinessContentProvider
import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.runBlocking

class ControlSwitchProvider : BusinessContentProvider() {

    override fun onInitialize(context: Context) {
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        PsnLog.instance.info(TAG, "ControlSwitchProvider call method: $method")
        if (method == "update") {
            beforeCall()
        } else {
            PsnLog.instance.warn(TAG, "ControlSwitchProvider call method: $method not found")
            return Bundle()
        }
        return runUpdate(extras)
    }

    private fun runUpdate(extras: Bundle?): Bundle {
        return runBlocking {
            runCatching {
                // Example: extras without a status key give -100, which reaches the else branch
                // and still returns result_state true.
                val status = extras?.getInt("status", -100) ?: -100
                when (status) {
                    -1 -> {
                        revokeSwitch()
                    }
                    else -> {
                        PsnLog.instance.error(TAG, "No strategy found for status: $status")
                    }
                }

                Bundle().apply {
                    putBoolean("result_state", true)
                }
            }.getOrElse {
                PsnLog.instance.error(TAG, "update error: $it")
                Bundle().apply {
                    putBoolean("result_state", false)
                    putString("error_message", it.message)
                }
            }
        }
    }

    fun revokeSwitch() {
        PsnLog.instance.info(TAG, "revokeSwitch")
        // The reset runs before observers are notified, so observers are called after the settings
        // have been cleared.
        EngineConfigManager.resetAllSwitches()
        ConfigRegistry.notifyObservers()
    }

    companion object {
        private const val TAG= "ControlSwitchProvider"
    }
}
