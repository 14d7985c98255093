package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : StateType
 *   描述 : state rows above the memory list; viewType orders them
 */
enum class StateType(val viewType: Int) {
    FULL_TIP(0)
}
