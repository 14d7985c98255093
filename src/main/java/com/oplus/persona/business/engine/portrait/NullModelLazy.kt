/*
 * A Lazy that always yields null and is never initialized.
 */
package com.oplus.persona.business.engine.portrait

import kotlin.Lazy

class NullModelLazy<T> : Lazy<T?> {
    override val value: T?
        get() = null

    override fun isInitialized(): Boolean {
        return false
    }
}
