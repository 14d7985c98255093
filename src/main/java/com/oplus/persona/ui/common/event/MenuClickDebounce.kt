package com.oplus.persona.ui.common.event

import android.view.MenuItem
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Sets a click listener that ignores clicks arriving within [interval] ms of the last handled one.
 * Ignored clicks are still reported as consumed.
 */
fun MenuItem.setDebounceClickListener(interval: Long = 1000L, action: (MenuItem) -> Boolean) {
    // Starts at 0, so the first click always passes; abs also lets a click through once the wall
    // clock moves back by interval or more.
    val lastClickTime = Ref.LongRef()

    setOnMenuItemClickListener { it ->
        val now = System.currentTimeMillis()
        val delta = now - lastClickTime.element
        if (abs(delta) >= interval) {
            lastClickTime.element = now
            action(it)
        } else {
            true
        }
    }
}
