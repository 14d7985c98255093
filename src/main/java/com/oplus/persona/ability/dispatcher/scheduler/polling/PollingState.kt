package com.oplus.persona.ability.dispatcher.scheduler.polling

/** Where a poller is: idle, polling, or after an error. */
class PollingState {
    @Volatile
    var status: String = "idle"
        private set

    fun onPolling() { status = "polling" }

    fun onError() { status = "error" }

    fun onIdle() { status = "idle" }
}
