/*
 * Immutable result of an account lookup, whose toString masks the token and device ID.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event.data

data class SimpleAccountInfo(
    val isSuccess: Boolean,
    val ssoid: String?,
    val token: String?,
    val deviceId: String
) {
    /**
     * Hides token and deviceId so logging the object does not expose them.
     */
    override fun toString(): String {
        return "SimpleAccountInfo(isSuccess=$isSuccess, ssoid=$ssoid, token=***, deviceId=***)"
    }
}
