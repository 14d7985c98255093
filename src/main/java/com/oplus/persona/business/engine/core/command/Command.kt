/*
 * Pairs an action name with the input payload a handler receives.
 */
package com.oplus.persona.business.engine.core.command

data class Command<IN>(val action: String, val input: IN)
