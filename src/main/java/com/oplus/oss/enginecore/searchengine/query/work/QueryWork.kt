/*
 * Contract for a unit of query work: prepare, suspend while executing, await the result, and say
 * whether it may repeat, be cancelled or be released.
 */
package com.oplus.oss.enginecore.searchengine.query.work

abstract class QueryWork(val caller: String) {
    abstract fun prepare()

    abstract suspend fun execute()
    @Throws(InterruptedException::class)
    abstract fun await(): Boolean
    abstract fun canRepeat(): Boolean
    abstract fun cancel()
    abstract fun release()
}
