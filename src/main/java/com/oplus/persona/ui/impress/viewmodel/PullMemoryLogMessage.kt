/*
 * Supplies a fixed log message as a String-returning function object.
 */
package com.oplus.persona.ui.impress.viewmodel

object PullMemoryLogMessage : () -> String {
    override fun invoke(): String {
        return "pull memory data remote updateRemoteData:false"
    }
}
