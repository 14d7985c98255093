package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ImpressResultTitleItem
 */

data class ImpressResultTitleItem(val title: String, var subCount: Int)
    : ViewTypeItem(VIEW_TYPE_TITLE)
