package com.oplus.persona.ui.impress.viewmodel

// A Lazy that never holds a value.
class NullLazyFirst : Lazy<Any?> {
    override val value: Any?
        get() = null

    /**
     * Always reports false, matching value, which is always null.
     */
    override fun isInitialized(): Boolean {
        return false
    }
}
