/*
 * Adapts an EngineService's query call to the Bundle-to-Bundle command handler contract.
 */
package com.oplus.persona.business.engine.core.command

import android.os.Bundle
import com.oplus.persona.business.engine.core.api.EngineService
import com.oplus.persona.common.log.PsnLog

class QueryEngineCommandHandler(val service: EngineService<Bundle, Bundle>) :
    CommandHandler<Bundle, Bundle> {

    override fun handle(input: Command<Bundle>): Bundle {
        PsnLog.debug(TAG, "handle command:${input.action}")
        // Only the payload reaches the service; the action is just logged.
        return service.query(input.input)
    }

    companion object {
        private const val TAG = "ai.engine.business.QueryEngineCommandHandler"
    }
}
