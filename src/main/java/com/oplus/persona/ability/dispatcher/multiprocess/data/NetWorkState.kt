/*
 * Pairs previous and current network types with connectivity; only lastNetType is reassignable.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.data

data class NetWorkState(var lastNetType: NetWorkType, val currentNetType: NetWorkType, val isConnected:Boolean) {
}
