package com.oplus.filemanager.simulateclick

import android.accessibilityservice.AccessibilityService

class AccessibilityServiceBridge {
    @Volatile
    @JvmField
    var service: AccessibilityService? = null

    @Synchronized
    fun clearService(service: AccessibilityService) {
        // Clears only when the given service is still the current one, so a late disconnect of an
        // old instance keeps the newer one.
        if (this.service == service) this.service = null
    }
}
