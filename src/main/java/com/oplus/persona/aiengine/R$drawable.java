/*
 * Holds drawable resource ids for backgrounds, icons and buttons. Each id is loaded through
 * Resources or Context.getDrawable, or set directly with setImageResource or
 * setBackgroundResource. Several stems appear as a base id plus _normal and _selected ids; these
 * are separate entries. Nothing in this class ties a variant to its base.
 */
package com.oplus.persona.aiengine;

public final class R$drawable {
    public static final int bg_corner_12_f0000000 = 2131231298;

    /**
     * Drawables loaded from one id share constant state. Call mutate() before tinting one instance
     * or changing its alpha if other users of the same id must stay unchanged.
     */
    public static final int bg_corner_12_white = 2131231299;

    public static final int bg_corner_20_white = 2131231300;

    /**
     * The base, _normal and _selected ids are independent resources, so any code that swaps
     * between them must name each id explicitly.
     */
    public static final int bg_impress_first_memory = 2131231301;

    public static final int bg_impress_first_memory_normal = 2131231302;

    public static final int bg_impress_first_memory_selected = 2131231303;

    public static final int bg_impress_last_memory = 2131231304;

    public static final int bg_impress_last_memory_normal = 2131231305;

    public static final int bg_impress_last_memory_selected = 2131231306;

    public static final int bg_impress_loading = 2131231307;

    public static final int bg_impress_middle_memory = 2131231308;

    public static final int bg_impress_middle_memory_normal = 2131231309;

    public static final int bg_impress_middle_memory_selected = 2131231310;

    public static final int bg_impress_single_memory = 2131231311;

    public static final int bg_impress_single_memory_normal = 2131231312;

    public static final int bg_impress_single_memory_selected = 2131231313;

    public static final int bg_label = 2131231314;

    public static final int bg_label_normal = 2131231315;

    public static final int bg_label_selected = 2131231316;

    public static final int commit_state_icon = 2131231325;

    public static final int commit_welcome = 2131231326;

    public static final int coui_panel_view_bg = 2131231480;

    public static final int create_collection_btn = 2131231580;

    public static final int floating_button_icon_add = 2131231591;

    public static final int ic_aimemory_svg = 2131231592;

    public static final int ic_delete = 2131231609;

    public static final int ic_info = 2131231613;

    /**
     * The disabled and enabled commit icons are distinct ids. A view shows the other one only
     * after being given that id, for example through setImageResource.
     */
    public static final int icon_commit_disable = 2131231636;

    public static final int icon_commit_enable = 2131231637;

    public static final int icon_common_info = 2131231638;

    public static final int icon_delete = 2131231639;

    public static final int icon_like_default = 2131231640;

    public static final int icon_like_select = 2131231641;

    public static final int icon_personal_archives = 2131231643;

    public static final int icon_tips = 2131231644;

    public static final int impress_input_bar_bg = 2131231645;

    public static final int right_arrow = 2131231725;

    public static final int update_impress_icon = 2131231744;

    /**
     * Private so the class is never instantiated.
     */
    private R$drawable() {}
}
