package com.oplus.aiunit.toolkits.callback

/**
 * Combined callback for on-device capability status and UI handling.
 */
interface StatusCallback {
    // On-device capability status
    fun onSwitch(status: Int)

    // UI handling status
    fun onUI(status: Int)

    // Returned when an error occurs
    fun onError(code: Int)

}
