/*
 * A callback that reports when the work for an ID has finished, and whether it succeeded.
 */
package com.oplus.persona.ability.dataadapt.apis

interface DataAdaptCallback {
    fun onCompleted(id: String, success: Boolean)
}
