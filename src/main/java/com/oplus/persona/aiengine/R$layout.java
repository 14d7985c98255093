/*
 * Holds layout resource ids. Activity and fragment screens come in through setContentView or a
 * fragment's onCreateView, and list rows, headers and footers come in through
 * LayoutInflater.inflate. The view ids of R$id become reachable only after the layout that
 * declares them has been inflated. An id here names the whole file, not a view inside it.
 */
package com.oplus.persona.aiengine;

public final class R$layout {
    /**
     * setContentView must run with an activity layout before findViewById can see any view
     * declared in it.
     */
    public static final int activity_ai_impress = 2131492892;

    public static final int activity_impress = 2131492897;

    public static final int activity_persona_setting = 2131492899;

    public static final int activity_update_impress = 2131492901;

    public static final int dialog_privacy_policy = 2131493066;

    public static final int footer_impress_detail = 2131493069;

    public static final int fragment_impress_create = 2131493070;

    public static final int fragment_impress_create_progress = 2131493071;

    public static final int fragment_impress_detail = 2131493072;

    public static final int fragment_impress_result = 2131493073;

    public static final int fragment_persona_setting = 2131493074;

    public static final int header_impress_detail_title = 2131493075;

    public static final int impress_input_view = 2131493079;

    public static final int item_impress_update_tip = 2131493080;

    /**
     * Item layouts are inflated with LayoutInflater.inflate(id, parent, false). Passing the parent
     * supplies the right layout params, and false leaves attaching to the list container; passing
     * true would attach the view twice.
     */
    public static final int item_update_impress = 2131493084;

    public static final int item_update_impress_parsing = 2131493085;

    public static final int item_update_impress_title = 2131493086;

    public static final int layout_dialog_content_long = 2131493087;

    public static final int layout_impress_detail_appbar = 2131493089;

    public static final int layout_item_authorization = 2131493090;

    public static final int layout_item_empty_page = 2131493091;

    public static final int layout_item_impress_loading = 2131493092;

    public static final int layout_item_impress_memory = 2131493093;

    public static final int layout_item_impress_memory_dimension = 2131493094;

    public static final int layout_item_impress_tips = 2131493095;

    public static final int layout_item_label = 2131493096;

    public static final int layout_item_label_group = 2131493097;

    public static final int layout_item_label_group_m_l_screen = 2131493098;

    public static final int layout_item_label_m_l_screen = 2131493099;

    public static final int layout_item_loading_page = 2131493100;

    public static final int layout_item_space = 2131493101;

    public static final int preference_common_info = 2131493168;

    public static final int preference_header = 2131493172;

    public static final int preference_persona_engine = 2131493177;

    public static final int preference_personal_archives = 2131493178;

    public static final int setting_width_recyclerview = 2131493192;

    /**
     * Private so the class is never instantiated.
     */
    private R$layout() {}
}
