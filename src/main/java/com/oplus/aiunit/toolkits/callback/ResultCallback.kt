package com.oplus.aiunit.toolkits.callback

/**
 * Callback that receives a single result value.
 */
interface ResultCallback {
    /**
     * Success and failure both arrive here, told apart only by resultCode.
     */
    fun onResult(resultCode: Int)
}
