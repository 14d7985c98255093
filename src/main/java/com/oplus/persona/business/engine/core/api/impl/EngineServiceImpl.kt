/*
 * Routes Bundle requests to a registered engine by the engineId string inside the Bundle. The
 * engine's converter turns the Bundle into the engine's input and turns its result back into a
 * Bundle. packResult then adds a boolean state and a message. An unknown id, or an engine error
 * reported through Result, returns a reply with state false.
 */
package com.oplus.persona.business.engine.core.api.impl

import android.os.Bundle
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.common.log.PsnLog

class EngineServiceImpl : EngineService<Bundle, Bundle> {

    /**
     * Registering the same id again replaces the earlier engine.
     */
    private val engineRegistry: MutableMap<String, BaseAiEngine<Any, Any>> = mutableMapOf()

    companion object {
        private const val TAG = "ai.engine.business.BusinessEngineDelegateService"
        private const val MESSAGE_RESULT_SUCCESS = "success"
    }

    override fun registerEngine(engineId: String, engine: BaseAiEngine<*, *>) {
        PsnLog.debug(TAG, "register engineId:$engineId")
        @Suppress("UNCHECKED_CAST")
        engineRegistry[engineId] = engine as BaseAiEngine<Any, Any>
    }

    private fun packResult(
        code: Boolean,
        msg: String,
        bundle: Bundle = Bundle(),
    ): Bundle {
        PsnLog.debug(TAG, "packResult message is $msg bundle result size is ${bundle.size()}")
        // This writes into the given bundle, so the converter's result bundle is returned with the
        // two status keys added.
        bundle.run {
            putBoolean("call_result_state", code)
            putString("call_result_message", msg)
        }
        return bundle
    }

    override fun query(input: Bundle): Bundle {
        PsnLog.debug(TAG, "query, input data size is ${input.size()}")
        val engineId = input.getString("engineId")

        // A missing engineId key and an unregistered id both skip this block and fall through to
        // the invalid-id reply.
        engineId?.let { engineRegistry[it] }?.let {
            // The success and failure branches both return from query, so the final return is
            // reached only when no engine matched.
            it.query(it.converter.extractFromBundle(input))
                .onSuccess { result ->
                    return packResult(
                        true,
                        MESSAGE_RESULT_SUCCESS,
                        it.converter.packToBundle(result)
                    )
                }.exceptionOrNull()?.let { error ->
                    return packResult(false, "has error when getInfo: ${error.message}")
                }
        }
        return packResult(false, "aiEngine id is invalid when getInfo")
    }

    override fun update(input: Bundle): Bundle {
        PsnLog.debug(TAG, "update, input data size is ${input.size()}")
        val engineId = input.getString("engineId")

        engineId?.let { engineRegistry[it] }?.let {
            // Update uses restoreFromBundle rather than extractFromBundle. A null result becomes
            // an empty Bundle that carries only the status keys.
            it.update(it.converter.restoreFromBundle(input))
                .onSuccess { result ->
                    return packResult(
                        true,
                        MESSAGE_RESULT_SUCCESS,
                        result?.let(it.converter::packToBundle) ?: Bundle()
                    )
                }.exceptionOrNull()?.let { error ->
                    return packResult(false, "has error when getInfo: ${error.message}")
                }
        }
        return packResult(false, "aiEngine id is invalid when updateInfo")
    }
}
