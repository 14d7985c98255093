/*
 * Contract for turning a Command carrying IN input into an OUT result.
 */
package com.oplus.persona.business.engine.core.command

interface CommandHandler<IN, OUT> {

    fun handle(input: Command<IN>): OUT
}
