/*
 * Holds integer identifiers for animation and interpolator resources as compile-time constants, so
 * code can refer to each resource by a Java name instead of a raw number. Every value follows
 * Android's packed resource ID layout: the top byte 0x7f is the package part, the next byte 0x01
 * is the resource type, and the low 16 bits are the entry index. The class is final and has a
 * private constructor, so it is used only through its static fields and has no state or call order
 * to manage.
 */
package com.oplus.sauaar;

/**
 * Each field is a static final int with a constant initializer, so javac copies the value into
 * every class that reads it. Changing a number here reaches those classes only after they are
 * recompiled.
 */
public final class R$anim {
    /**
     * 0x7f010010 splits into package 0x7f, type 0x01 and entry 0x0010. Although it is declared
     * first, it falls between android_alert_dialog_exit at 0x000f and android_grow_fade_in at
     * 0x0011.
     */
    public static final int android_decelerate_quint = 0x7f010010;

    public static final int android_alert_dialog_enter = 0x7f01000e;
    public static final int android_alert_dialog_exit = 0x7f01000f;
    public static final int android_grow_fade_in = 0x7f010011;
    public static final int android_shrink_fade_out = 0x7f010012;

    //menu
    public static final int coui_popup_list_enter = 0x7f01003f;
    public static final int coui_popup_list_exit = 0x7f010040;

    //BottomSheetDialog
    public static final int coui_bottom_dialog_enter_auto_show_keyboard = 0x7f010020;
    public static final int coui_bottom_dialog_enter_auto_show_keyboard_interpolator = 0x7f010021;
    public static final int coui_bottom_dialog_exit_auto_show_keyboard = 0x7f010023;
    public static final int coui_bottom_dialog_exit_auto_show_keyboard_interpolator = 0x7f010024;

    /**
     * In this run, entry indices climb with the alphabetical order of the names, from abc_fade_in
     * at 0x0000 to mtrl_card_lowers_interpolator at 0x0068, so a value can be checked against the
     * names of its neighbours.
     */
    public static final int abc_fade_in = 0x7f010000;
    public static final int abc_fade_out = 0x7f010001;
    public static final int abc_grow_fade_in_from_bottom= 0x7f010002;
    public static final int abc_popup_enter = 0x7f010003;
    public static final int abc_popup_exit = 0x7f010004;
    public static final int abc_shrink_fade_out_from_bottom = 0x7f010005;
    public static final int abc_slide_in_bottom = 0x7f010006;
    public static final int abc_slide_in_top = 0x7f010007;
    public static final int abc_slide_out_bottom = 0x7f010008;
    public static final int abc_slide_out_top = 0x7f010009;
    public static final int abc_tooltip_enter = 0x7f01000a;
    public static final int abc_tooltip_exit = 0x7f01000b;
    /**
     * The btn_checkbox and btn_radio IDs fill the contiguous range 0x0013 to 0x001e, six entries
     * for the checkbox transitions followed by six for the radio transitions.
     */
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f010013;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f010014;
    public static final int btn_checkbox_to_checked_icon_null_animation = 0x7f010015;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f010016;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010017;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 0x7f010018;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 0x7f010019;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f01001a;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f01001b;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 0x7f01001c;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f01001d;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f01001e;
    /**
     * The coui_ease family and coui_linear span 0x0032 to 0x0037. coui_grow_fade_in_from_bottom,
     * declared further down, holds 0x0036 between coui_ease_out and coui_linear.
     */
    public static final int coui_ease = 0x7f010032;
    public static final int coui_ease_in = 0x7f010033;
    public static final int coui_ease_move = 0x7f010034;
    public static final int coui_ease_out = 0x7f010035;
    public static final int coui_linear = 0x7f010037;
    public static final int coui_push_up_enter_activitydialog = 0x7f010044;
    public static final int coui_task_close_slide_enter = 0x7f010048;
    public static final int coui_task_close_slide_exit = 0x7f010049;
    public static final int coui_task_open_slide_enter = 0x7f01004a;
    public static final int coui_task_open_slide_exit = 0x7f01004b;
    public static final int coui_task_scale_down = 0x7f01004c;
    public static final int coui_task_scale_up = 0x7f01004d;
    public static final int coui_task_slide = 0x7f01004e;
    public static final int coui_zoom_fade_enter = 0x7f01004f;
    public static final int design_bottom_sheet_slide_in = 0x7f010050;
    public static final int design_bottom_sheet_slide_out = 0x7f010051;
    public static final int design_snackbar_in = 0x7f010052;
    public static final int design_snackbar_out = 0x7f010053;
    public static final int fragment_fast_out_extra_slow_in = 0x7f010058;
    public static final int interpolator_panel = 0x7f010059;
    public static final int mtrl_bottom_sheet_slide_in = 0x7f010066;
    public static final int mtrl_bottom_sheet_slide_out = 0x7f010067;
    public static final int mtrl_card_lowers_interpolator = 0x7f010068;

    /**
     * This block is not in numeric order: coui_close_slide_enter at 0x0027 directly follows
     * coui_center_dialog_exit at 0x0026, which is declared later. A new constant's entry must
     * therefore be checked against the whole class for duplicates, not just the lines around it.
     */
    public static final int coui_close_slide_enter = 0x7f010027;
    public static final int coui_close_slide_enter_alpha_interpolator = 0x7f010028;
    public static final int coui_close_slide_enter_noalpha = 0x7f010029;
    public static final int coui_close_slide_enter_translate_interpolator = 0x7f01002a;
    public static final int coui_close_slide_exit = 0x7f01002b;
    public static final int coui_close_slide_exit_alpha_interpolator = 0x7f01002c;
    public static final int coui_close_slide_exit_translate_interpolator = 0x7f01002d;
    public static final int coui_open_slide_alpha_interpolator = 0x7f010038;
    public static final int coui_open_slide_enter = 0x7f010039;
    public static final int coui_open_slide_enter_translate_interpolator = 0x7f01003a;
    public static final int coui_open_slide_exit = 0x7f01003b;
    public static final int coui_open_slide_exit_noalpha = 0x7f01003c;
    public static final int coui_open_slide_exit_translate_interpolator = 0x7f01003d;
    public static final int coui_open_slide_translate_interpolator = 0x7f01003e;
    public static final int coui_grow_fade_in_from_bottom = 0x7f010036;
    /**
     * coui_bottom_dialog_enter at 0x001f and coui_bottom_dialog_exit at 0x0022 bracket the
     * keyboard enter pair declared under the BottomSheetDialog heading.
     */
    public static final int coui_bottom_dialog_enter = 0x7f01001f;
    public static final int coui_bottom_dialog_exit = 0x7f010022;
    public static final int coui_center_dialog_enter = 0x7f010025;
    public static final int coui_center_dialog_exit = 0x7f010026;
    public static final int coui_shrink_fade_out_from_bottom = 0x7f010046;
    public static final int coui_curve_opacity_inout = 0x7f01002e;
    public static final int coui_slide_interpolator = 0x7f010047;
    public static final int coui_push_down_exit_activitydialog = 0x7f010042;
    public static final int coui_decelerate_cubic = 0x7f01002f;
    public static final int coui_push_down_interpolator = 0x7f010043;
    public static final int coui_push_up_interpolator = 0x7f010045;
    public static final int coui_push_down_exit = 0x7f010041;
    /**
     * Private and empty, so no instance can be made and the IDs are read only as static fields.
     */
    private R$anim() {
    }
}
