/*
 * Acts as the end of a label flow: each list it receives is logged and copied into the view
 * model's uiState as its labels.
 */
package com.oplus.persona.ui.setting

import com.oplus.persona.common.log.PsnLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class LabelsCollector(private val model: PersonaSettingViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        updateLabels(value)
    }

    private fun updateLabels(labels: List<String>) {
        PsnLog.info("PersonaSettingViewModel", "got personal archive labels: $labels")
        // MutableStateFlow.update applies the copy atomically, so concurrent changes to other
        // uiState fields are kept.
        model.uiState.update {
            it.copy(labels = labels)
        }
    }
}
