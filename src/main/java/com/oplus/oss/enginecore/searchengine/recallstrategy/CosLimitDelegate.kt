package com.oplus.oss.enginecore.searchengine.recallstrategy

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Lowest score a vector hit needs: the value set on the strategy, else 0 (every scored hit counts).
 */
class CosLimitDelegate : ReadWriteProperty<Any?, Float> {
    private var value: Float = 0f

    override fun getValue(thisRef: Any?, property: KProperty<*>): Float = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
        this.value = value
    }
}
