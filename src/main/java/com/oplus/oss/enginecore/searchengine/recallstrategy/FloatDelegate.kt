/*
 * Backs a Float property with one stored value, which reads as 0 until a value other than -1 has
 * been written.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Float property delegate; an unset value (-1) reads as 0.
 */
class FloatDelegate : ReadWriteProperty<Any?, Float> {
    private var value = -1f
    override fun getValue(thisRef: Any?, property: KProperty<*>): Float {
        // An explicitly assigned -1 also reads back as 0.
        if (value == -1f) {
            return 0f
        }
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
        this.value = value
    }
}
