/*
 * Creates threads that pin themselves to CPU0 and CPU1 through CpuBinder when started, then set
 * the factory's priority before running their task. Names take the form "<name> -
 * SmallCoreThread-N", with N counting from 0 for each factory instance.
 */
package com.oplus.persona.common.cpu

import android.os.Process
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal open class NumberedThreadFactory(private val mName: String, private val mPriority: Int) :
    ThreadFactory {
    private val counter = AtomicInteger()
    override fun newThread(runnable: Runnable): Thread {
        val name = "$mName - SmallCoreThread-${counter.getAndIncrement()}"
        return SmallCoreThread(runnable, this, name)
    }

    // Binds itself to the small CPU cores before running its task.
    class SmallCoreThread(
        runnable: Runnable,
        private val factory: NumberedThreadFactory,
        threadName: String,
    ) : Thread(runnable, threadName) {
        override fun run() {
            // Both steps run inside run, on the new thread itself, because they act on the calling
            // thread.
            CpuBinder.bindCurrentThread()
            Process.setThreadPriority(factory.mPriority)
            super.run()
        }
    }
}
