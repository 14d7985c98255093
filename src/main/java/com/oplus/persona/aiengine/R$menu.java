/*
 * Holds menu resource ids, inflated into a Menu with MenuInflater.inflate; a click on an item
 * reports that item's R$id value.
 */
package com.oplus.persona.aiengine;

public final class R$menu {
    public static final int menu_deleted_bottom = 2131623936;

    public static final int menu_first_panel_editable = 2131623937;

    public static final int menu_impress_detail_toolbar = 2131623938;

    public static final int menu_impress_edit_selection = 2131623939;

    private R$menu() {}
}
