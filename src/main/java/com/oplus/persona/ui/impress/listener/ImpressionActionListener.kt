/*
 * Callbacks that act on one interest, chosen by its id.
 */
package com.oplus.persona.ui.impress.listener

interface ImpressionActionListener {
    fun onItemDelete(interestId: Long)
    fun onItemLike(interestId: Long)
}
