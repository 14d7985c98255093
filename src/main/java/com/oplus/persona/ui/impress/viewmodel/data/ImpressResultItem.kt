package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ImpressResultItem
 *   描述 : rows of the result page (ImpressResultTitleItem, ImpressResultContentItem)
 */
typealias ImpressResultItem = ViewTypeItem
