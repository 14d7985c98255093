/*
 * Base for impression result rows, carrying the integer view type constants below.
 */
package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ViewTypeItem
 */
open class ViewTypeItem(val viewType: Int) {

    companion object {
        const val VIEW_TYPE_TITLE = 0
        const val VIEW_TYPE_CONTENT = 1
    }
}
