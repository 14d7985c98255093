/*
 * Lets a running component be stopped, optionally passing a response object.
 */
package com.oplus.persona.ability.apis

interface Stoppable {
    fun stop(resp: Any? = null)
}
