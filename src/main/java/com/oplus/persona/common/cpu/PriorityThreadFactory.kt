/*
 * Creates threads named "<name>-N", with N counting from 0 for each factory. Each thread sets the
 * factory's priority on itself as the first step of run. Subclasses supply the name and the
 * priority.
 */
package com.oplus.persona.common.cpu

import android.os.Process
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal open class PriorityThreadFactory(private val name: String, private val processPriority: Int) :
    ThreadFactory {
    private val counter = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread {
        val name = "$name-${counter.getAndIncrement()}"
        return PriorityThread(runnable, this, name)
    }

    private class PriorityThread(
        runnable: Runnable,
        private val factory: PriorityThreadFactory,
        name: String,
    ) : Thread(runnable, name) {
        override fun run() {
            // This is done here rather than in newThread because setThreadPriority acts on the
            // calling thread.
            Process.setThreadPriority(factory.processPriority)
            super.run()
        }
    }
}
