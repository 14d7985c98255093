/*
 * Holds one account's ssoid, token and device ID as nullable strings, with field-by-field equality
 * and a hash that agrees with it.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.utils

class DMPAccountInfo(
    val ssoid: String?,
    val token: String?,
    val deviceID: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DMPAccountInfo) return false

        if (ssoid != other.ssoid) return false
        if (token != other.token) return false
        if (deviceID != other.deviceID) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes as 0, and each step multiplies by 31, so the position of a value
        // changes the hash.
        var result = ssoid?.hashCode() ?: 0
        result = 31 * result + (token?.hashCode() ?: 0)
        result = 31 * result + (deviceID?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DMPAccountInfo(ssoid=$ssoid, token=$token, deviceID=$deviceID)"
    }
}
