/*
 * Defines one open handler per event kind: string data, raw, object, value and message payloads,
 * network state, app switches and account info. A subclass receives events through whichever of
 * these it overrides.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event.consumer

import com.oplus.persona.ability.dispatcher.multiprocess.data.NetWorkState
import com.oplus.persona.ability.dispatcher.multiprocess.event.data.SimpleAccountInfo
import com.oplus.persona.common.log.PsnLog

// No-op event hooks; subclasses override the ones they handle
open class BaseOpEventConsumer {
    companion object {
        private const val TAG = "BaseOpEventConsumer"
    }

    open fun consumeData(data: String) {

    }

    open fun consumeRaw(data: Any?) {

    }

    open fun consumeObject(data: Any?) {

    }

    open fun consumeValue(data: Any?) {

    }

    open fun consumeNetState(state: NetWorkState) {

    }


    open fun consumeAppSwitch(data: Pair<String, Boolean>) {
        // This is the only hook with a default body, so an override that does not call super loses
        // this debug log.
        PsnLog.debug(TAG, "appSwitchConsume:${data.first}=${data.second}")
    }

    open fun onAccountInfo(accountInfo: SimpleAccountInfo) {

    }

    open fun consumeMessage(data: Any?) {

    }
}
