/*
 * Pairs a time with a string payload; both fields have defaults, so callers may omit either.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.event

data class Request(
   val time: Long = 0,
   val data: String = ""
)
