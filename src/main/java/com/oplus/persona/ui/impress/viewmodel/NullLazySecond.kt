package com.oplus.persona.ui.impress.viewmodel

import com.oplus.persona.business.engine.impress.data.database.MemoryEntity

// A Lazy that never holds a value.
class NullLazySecond : Lazy<List<MemoryEntity>?> {
    override val value: List<MemoryEntity>?
        get() = null

    /**
     * Always false, and value returns null on every read.
     */
    override fun isInitialized(): Boolean {
        return false
    }
}
