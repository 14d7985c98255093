package com.oplus.filemanager.simulateclick

import android.os.Handler

/**
 * Each call builds a new Handler on the engine's handler thread, and the engine handles its
 * messages.
 */
internal class HandlerProvider(private val callback: SimulateClickEngine) : () -> Handler {
    override fun invoke(): Handler {
        return Handler(callback.handlerThread.looper, callback)
    }
}
