/*
 * Null-valued Lazy used when no status store is injected, so reads of value yield null and writes
 * through it are skipped.
 */
package com.oplus.persona.business.engine.userportrait.processor.result

import com.oplus.persona.business.engine.core.data.model.DataModel
import kotlin.Lazy

class FallbackStatusLazy() : Lazy<DataModel<String, String>?> {
    override val value: DataModel<String, String>?
        get() = null

    override fun isInitialized(): Boolean {
        return false
    }
}
