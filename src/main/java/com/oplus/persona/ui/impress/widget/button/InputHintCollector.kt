package com.oplus.persona.ui.impress.widget.button

import com.garberex.appcompat.edittext.COUICardMultiInputView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for updating the input hint in the UI.
 *
 * @param inputView The COUICardMultiInputView to update.
 */
internal class InputHintCollector(
    private val inputView: COUICardMultiInputView?
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // Null or blank hints are ignored, so the previous hint stays in place.
        if (!value.isNullOrBlank()) {
            inputView?.setHint(value)
        }
    }
}
