package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ImpressResultContentItem
 */

data class ImpressResultContentItem(val id:Long, val content:String, val group: String, var isLike:Boolean=false)
    : ViewTypeItem(VIEW_TYPE_CONTENT)
