/*
 * Stands in for the persona-data store when none is injected: its value is always null and it
 * reports itself as never initialized, so callers reading it get no store.
 */
package com.oplus.persona.business.engine.userportrait.processor.result

import com.oplus.persona.business.engine.core.data.model.DataModel
import com.oplus.persona.business.engine.userportrait.data.model.UserPersonaData
import com.oplus.persona.business.engine.userportrait.data.model.access.AccessModel
import kotlin.Lazy

class FallbackPersonaDataLazy() : Lazy<DataModel<AccessModel, UserPersonaData>?> {
    override val value: DataModel<AccessModel, UserPersonaData>?
        get() = null

    override fun isInitialized(): Boolean {
        return false
    }
}
