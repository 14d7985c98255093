package com.oplus.aiunit.toolkits.callback

/**
 * Callback that receives only outcome information.
 */
interface OutcomeCallback {
    fun onSuccess()
    /**
     * Receives the error code explaining why the operation failed.
     */
    fun onFail(code: Int)
}
