package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : FullPageType
 *   描述 : the whole-page row shown while the list is empty
 */
enum class FullPageType(val viewType: Int) {
    LOADING(0),
    EMPTY(1)
}
