/*
 * Property delegate holding an Int that reads as 1000 until some value other than -1 is stored.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FallbackIntProperty : ReadWriteProperty<Any?, Int> {
    private var value: Int = -1
    override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
        // -1 is the unset marker, so explicitly setting -1 also makes reads return 1000 again.
        return if (this.value == -1) {
            1000
        } else this.value
    }

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: Int,
    ) {
        this.value = value
    }
}
