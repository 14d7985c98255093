/*
 * Reduces a creating flag and a new impression count to one of three tip state codes, and reports
 * whether any tip applies.
 */
package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : UpdateImpressTipItem
 */

data class UpdateImpressTipItem(
    val isCreating: Boolean = false,
    val newImpressCount: Int = 0
) {

    fun getTipState(): Int {
        // Creating wins over a count, so isCreating true with a count of 3 still gives
        // TIP_STATE_CREATING.
        return when {
            isCreating -> {
                TIP_STATE_CREATING
            }

            newImpressCount > 0 -> {
                TIP_STATE_NEW_IMPRESS
            }

            else -> {
                TIP_STATE_DISMISS
            }
        }
    }

    fun hasTip(): Boolean {
        return isCreating || newImpressCount > 0
    }

    companion object {
        const val TIP_STATE_DISMISS = -1
        const val TIP_STATE_CREATING = 0
        const val TIP_STATE_NEW_IMPRESS = 1
    }
}
