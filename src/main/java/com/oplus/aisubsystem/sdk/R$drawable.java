/*
 * Maps each drawable name to a fixed int value through public static final fields, in a class that
 * can be neither instantiated nor subclassed. Callers read the fields through the class name;
 * there is no mutable state, no method to call and no required call order. The values rise
 * strictly in the same order as the alphabetically listed names, so every value is distinct. They
 * run in contiguous blocks separated by gaps.
 */
package com.oplus.aisubsystem.sdk;

/**
 * Being final and having only a private constructor, the class exists purely as a namespace for
 * its constants. Every field is a static final int with a constant initializer, so Java treats it
 * as a compile-time constant. That means javac copies the number into any class that references
 * it, and it can serve as a switch case label. Changing a value here does not reach callers that
 * were already compiled until they are recompiled as well.
 */
public final class R$drawable {

    /**
     * The abc_ fields form one unbroken run of 79 constants, from 0x7f0801df here to 0x7f08022d at
     * abc_vector_test. The difference 0x22d minus 0x1df is 0x4e, or 78, so each of these names
     * sits exactly one above the name before it.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f0801df;

    public static final int abc_action_bar_item_background_material = 0x7f0801e0;

    public static final int abc_btn_borderless_material = 0x7f0801e1;

    public static final int abc_btn_check_material = 0x7f0801e2;

    public static final int abc_btn_check_material_anim = 0x7f0801e3;

    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f0801e4;

    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f0801e5;

    public static final int abc_btn_colored_material = 0x7f0801e6;

    public static final int abc_btn_default_mtrl_shape = 0x7f0801e7;

    public static final int abc_btn_radio_material = 0x7f0801e8;

    public static final int abc_btn_radio_material_anim = 0x7f0801e9;

    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f0801ea;

    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f0801eb;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f0801ec;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f0801ed;

    public static final int abc_cab_background_internal_bg = 0x7f0801ee;

    public static final int abc_cab_background_top_material = 0x7f0801ef;

    public static final int abc_cab_background_top_mtrl_alpha = 0x7f0801f0;

    public static final int abc_control_background_material = 0x7f0801f1;

    public static final int abc_dialog_material_background = 0x7f0801f2;

    public static final int abc_edit_text_material = 0x7f0801f3;

    public static final int abc_ic_ab_back_material = 0x7f0801f4;

    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f0801f5;

    public static final int abc_ic_clear_material = 0x7f0801f6;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f0801f7;

    public static final int abc_ic_go_search_api_material = 0x7f0801f8;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f0801f9;

    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f0801fa;

    public static final int abc_ic_menu_overflow_material = 0x7f0801fb;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f0801fc;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f0801fd;

    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f0801fe;

    public static final int abc_ic_search_api_material = 0x7f0801ff;

    public static final int abc_ic_voice_search_api_material = 0x7f080200;

    public static final int abc_item_background_holo_dark = 0x7f080201;

    public static final int abc_item_background_holo_light = 0x7f080202;

    public static final int abc_list_divider_material = 0x7f080203;

    public static final int abc_list_divider_mtrl_alpha = 0x7f080204;

    public static final int abc_list_focused_holo = 0x7f080205;

    public static final int abc_list_longpressed_holo = 0x7f080206;

    public static final int abc_list_pressed_holo_dark = 0x7f080207;

    public static final int abc_list_pressed_holo_light = 0x7f080208;

    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080209;

    public static final int abc_list_selector_background_transition_holo_light = 0x7f08020a;

    public static final int abc_list_selector_disabled_holo_dark = 0x7f08020b;

    public static final int abc_list_selector_disabled_holo_light = 0x7f08020c;

    public static final int abc_list_selector_holo_dark = 0x7f08020d;

    public static final int abc_list_selector_holo_light = 0x7f08020e;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08020f;

    public static final int abc_popup_background_mtrl_mult = 0x7f080210;

    public static final int abc_ratingbar_indicator_material = 0x7f080211;

    public static final int abc_ratingbar_material = 0x7f080212;

    public static final int abc_ratingbar_small_material = 0x7f080213;

    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080214;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080215;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080216;

    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080217;

    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080218;

    public static final int abc_seekbar_thumb_material = 0x7f080219;

    public static final int abc_seekbar_tick_mark_material = 0x7f08021a;

    public static final int abc_seekbar_track_material = 0x7f08021b;

    public static final int abc_spinner_mtrl_am_alpha = 0x7f08021c;

    public static final int abc_spinner_textfield_background_material = 0x7f08021d;

    public static final int abc_star_black_48dp = 0x7f08021e;

    public static final int abc_star_half_black_48dp = 0x7f08021f;

    public static final int abc_switch_thumb_material = 0x7f080220;

    public static final int abc_switch_track_mtrl_alpha = 0x7f080221;

    public static final int abc_tab_indicator_material = 0x7f080222;

    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080223;

    public static final int abc_text_cursor_material = 0x7f080224;

    public static final int abc_text_select_handle_left_mtrl = 0x7f080225;

    public static final int abc_text_select_handle_middle_mtrl = 0x7f080226;

    public static final int abc_text_select_handle_right_mtrl = 0x7f080227;

    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080228;

    public static final int abc_textfield_default_mtrl_alpha = 0x7f080229;

    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08022a;

    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08022b;

    public static final int abc_textfield_search_material = 0x7f08022c;

    public static final int abc_vector_test = 0x7f08022d;

    /**
     * The numbering jumps after the abc_ run: 0x7f080240 minus 0x7f08022d is 0x13. That leaves 18
     * values between the two that no field in this class uses. The avd_ pair then continues
     * contiguously at 0x240 and 0x241.
     */
    public static final int avd_hide_password = 0x7f080240;

    public static final int avd_show_password = 0x7f080241;

    /**
     * The eight btn_ fields run contiguously from 0x7f080255 to 0x7f08025c. The static checked,
     * unchecked, off and on names interleave with their animation names purely by alphabetical
     * order.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080255;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080256;

    public static final int btn_checkbox_unchecked_mtrl = 0x7f080257;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080258;

    public static final int btn_radio_off_mtrl = 0x7f080259;

    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08025a;

    public static final int btn_radio_on_mtrl = 0x7f08025b;

    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08025c;

    /**
     * After btn_radio_on_to_off_mtrl_animation at 0x7f08025c the next value is 0x7f08035d, which
     * is 0x101, or 257, higher. The five design_ fields then run contiguously up to 0x7f080361.
     */
    public static final int design_fab_background = 0x7f08035d;

    public static final int design_ic_visibility = 0x7f08035e;

    public static final int design_ic_visibility_off = 0x7f08035f;

    public static final int design_password_eye = 0x7f080360;

    public static final int design_snackbar_background = 0x7f080361;

    /**
     * The ic_ names do not share one run. Six call fields cover 0x7f08036c to 0x7f080371, followed
     * by single values at 0x376 and 0x37e. The four ic_mtrl_ fields then cover 0x387 to 0x38a.
     */
    public static final int ic_call_answer = 0x7f08036c;

    public static final int ic_call_answer_low = 0x7f08036d;

    public static final int ic_call_answer_video = 0x7f08036e;

    public static final int ic_call_answer_video_low = 0x7f08036f;

    public static final int ic_call_decline = 0x7f080370;

    public static final int ic_call_decline_low = 0x7f080371;

    public static final int ic_clock_black_24dp = 0x7f080376;

    public static final int ic_keyboard_black_24dp = 0x7f08037e;

    public static final int ic_mtrl_checked_circle = 0x7f080387;

    public static final int ic_mtrl_chip_checked_black = 0x7f080388;

    public static final int ic_mtrl_chip_checked_circle = 0x7f080389;

    public static final int ic_mtrl_chip_close_circle = 0x7f08038a;

    /**
     * The ten material_ fields run contiguously from 0x7f0803aa to 0x7f0803b3, since 0x3b3 minus
     * 0x3aa is 9.
     */
    public static final int material_cursor_drawable = 0x7f0803aa;

    public static final int material_ic_calendar_black_24dp = 0x7f0803ab;

    public static final int material_ic_clear_black_24dp = 0x7f0803ac;

    public static final int material_ic_edit_black_24dp = 0x7f0803ad;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0803ae;

    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0803af;

    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0803b0;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0803b1;

    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0803b2;

    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0803b3;

    /**
     * The mtrl_ values break into pieces. They run contiguously from 0x7f0803bf to 0x7f0803c3,
     * then continue at 0x3c7, at 0x3c9 and 0x3ca, and at 0x3d8. The value 0x3d8 is immediately
     * followed by navigation_empty_icon at 0x3d9.
     */
    public static final int mtrl_dialog_background = 0x7f0803bf;

    public static final int mtrl_dropdown_arrow = 0x7f0803c0;

    public static final int mtrl_ic_arrow_drop_down = 0x7f0803c1;

    public static final int mtrl_ic_arrow_drop_up = 0x7f0803c2;

    public static final int mtrl_ic_cancel = 0x7f0803c3;

    public static final int mtrl_ic_error = 0x7f0803c7;

    public static final int mtrl_navigation_bar_item_background = 0x7f0803c9;

    public static final int mtrl_popupmenu_background = 0x7f0803ca;

    public static final int mtrl_tabs_default_indicator = 0x7f0803d8;

    public static final int navigation_empty_icon = 0x7f0803d9;

    /**
     * The notification_ fields run contiguously from 0x7f0803da to
     * notification_oversize_large_icon_bg at 0x7f0803e2, nine constants in all.
     */
    public static final int notification_action_background = 0x7f0803da;

    public static final int notification_bg = 0x7f0803db;

    public static final int notification_bg_low = 0x7f0803dc;

    public static final int notification_bg_low_normal = 0x7f0803dd;

    public static final int notification_bg_low_pressed = 0x7f0803de;

    public static final int notification_bg_normal = 0x7f0803df;

    public static final int notification_bg_normal_pressed = 0x7f0803e0;

    public static final int notification_icon_background = 0x7f0803e1;

    public static final int notification_oversize_large_icon_bg = 0x7f0803e2;

    /**
     * The value 0x7f0803e3 is skipped here. The template, tile and notify_panel fields resume at
     * 0x3e4 and continue through 0x3e7.
     */
    public static final int notification_template_icon_bg = 0x7f0803e4;

    public static final int notification_template_icon_low_bg = 0x7f0803e5;

    public static final int notification_tile_bg = 0x7f0803e6;

    public static final int notify_panel_notification_icon_bg = 0x7f0803e7;

    /**
     * test_level_drawable stands alone at 0x7f0803fb. The tooltip pair takes 0x3fe and 0x3ff.
     */
    public static final int test_level_drawable = 0x7f0803fb;

    public static final int tooltip_frame_dark = 0x7f0803fe;

    /**
     * This field holds 0x7f0803ff, the largest value in the class, while the first field holds the
     * smallest, 0x7f0801df. Between them lies a difference of 0x220, or 544, so 142 constants
     * occupy 545 possible values.
     */
    public static final int tooltip_frame_light = 0x7f0803ff;


    /**
     * The empty private constructor can be called only from inside this class, and nothing here
     * calls it. As a result no instance is ever created, and the fields are reached only
     * statically.
     */
    private R$drawable() {

    }

}
