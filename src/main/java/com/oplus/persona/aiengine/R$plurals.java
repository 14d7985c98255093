/*
 * Holds quantity-string ids read with getQuantityString(id, count, args). The count only chooses
 * the grammatical form, so the number to display must also be passed as a format argument.
 */
package com.oplus.persona.aiengine;

public final class R$plurals {
    public static final int common_info_to_be_added = 2131755008;

    public static final int common_info_to_be_updated = 2131755009;

    public static final int common_select_page_title_selection = 2131755010;

    public static final int impression_delete_tips_title_selection = 2131755012;

    public static final int impression_loading_tips_with_time = 2131755013;

    public static final int impression_update_impress_tip = 2131755014;

    private R$plurals() {}
}
