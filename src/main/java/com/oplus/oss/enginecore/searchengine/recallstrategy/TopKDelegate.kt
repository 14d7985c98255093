package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.config.OSSConfig
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Recall size of a vector strategy: the value set on it, else the configured AI search topK.
 */
class TopKDelegate : ReadWriteProperty<Any?, Int> {
    private var value: Int? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): Int = value ?: OSSConfig.getInstance().aiSearchTopK

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        this.value = value
    }
}
