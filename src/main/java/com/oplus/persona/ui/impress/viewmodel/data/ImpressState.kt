package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ImpressState
 */

data class ImpressState(val type: StateType, val extra: Any?)
