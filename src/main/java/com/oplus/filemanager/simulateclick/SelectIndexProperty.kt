/*
 * Exposes Action.selectIndex as a mutable property reference. Its get and set cast the receiver to
 * Action and the value to String?, so any other type throws ClassCastException.
 */
package com.oplus.filemanager.simulateclick

import kotlin.jvm.internal.MutablePropertyReference1Impl

object SelectIndexProperty: MutablePropertyReference1Impl(Action::class.java, "selectIndex", "getSelectIndex()Ljava/lang/String;",0){
    override fun get(receiver: Any?): Any? = (receiver as Action).selectIndex

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Action).selectIndex = value as String?
    }
}
