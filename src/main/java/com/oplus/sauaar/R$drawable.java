/*
 * Maps a set of names to int identifiers, keeping them on a final, non-instantiable holder so that
 * other code can refer to each identifier by name and not by its raw number. Every field is public
 * static final with a literal initializer. That makes each one a compile-time constant, which the
 * Java compiler copies straight into any class that reads it, so callers need no run-time lookup
 * of this class to get the value. No field is ever written after initialization, so there is no
 * mutable state and no required call order. The names run in ASCII order and the values rise with
 * them, from 0x7f0801df up to 0x7f0803ff.
 */
package com.oplus.sauaar;

/** drawable resource IDs. */
public final class R$drawable {
  /**
   * This is the only constructor and it is private, so no code outside this class can create an
   * instance. Since every field is static, an instance would hold nothing anyway, and the final
   * class modifier also stops subclasses from reaching this constructor.
   */
  private R$drawable() {}

  /**
   * This is the lowest value in the class: 0x7f0801df, which is 2131231199 in decimal. Because the
   * initializer is a literal, a use such as case R$drawable.abc_ab_share_pack_mtrl_alpha: in a
   * switch compiles as a constant label. The compiled caller then holds the number itself and does
   * not read the field. If a value here is edited, any class that is not recompiled keeps the old
   * number.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f0801df;

  public static final int abc_action_bar_item_background_material = 0x7f0801e0;

  public static final int abc_btn_borderless_material = 0x7f0801e1;

  public static final int abc_btn_check_material = 0x7f0801e2;

  public static final int abc_btn_check_material_anim = 0x7f0801e3;

  /**
   * This and the next field differ by exactly one, 0x7f0801e4 against 0x7f0801e5. The trailing 000
   * and 015 belong to the names only. Nothing in the code ties those digits to the values, which
   * follow the ASCII order of the names.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f0801e4;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f0801e5;

  public static final int abc_btn_colored_material = 0x7f0801e6;

  public static final int abc_btn_default_mtrl_shape = 0x7f0801e7;

  public static final int abc_btn_radio_material = 0x7f0801e8;

  public static final int abc_btn_radio_material_anim = 0x7f0801e9;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f0801ea;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f0801eb;

  /**
   * The suffixes 00001 and 00012 are again just part of the names. The values go on in steps of
   * one, 0x7f0801ec and then 0x7f0801ed, so nothing numeric can be read from the digits in a name.
   */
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

  /**
   * Here the low half carries: the previous field is 0x7f0801ff, with low 16 bits 0x01ff (511),
   * and this one is 0x7f080200, with low bits 0x0200 (512). The upper 16 bits stay 0x7f08, as they
   * do for every field in the class, so only the low half tells the fields apart.
   */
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

  /**
   * This is the last name with the abc_ prefix. The values from 0x7f0801df through 0x7f08022d run
   * without a break, giving 79 fields in a row that each differ from the one before by exactly
   * one.
   */
  public static final int abc_vector_test = 0x7f08022d;

  /**
   * Adjacent fields need not hold adjacent values. The previous field is 0x7f08022d and this one
   * is 0x7f080240, so they are 19 apart. Code that steps from one identifier to the next by adding
   * one would land on numbers that no field here declares.
   */
  public static final int avd_hide_password = 0x7f080240;

  public static final int avd_show_password = 0x7f080241;

  /**
   * This group of eight btn_ fields starts at 0x7f080255 and ends at 0x7f08025c without gaps. As
   * elsewhere, the values follow the ASCII order of the full names, so checked_mtrl comes before
   * checked_to_unchecked, which comes before unchecked_mtrl.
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
   * The coui_ prefix starts here and covers the 161 fields from this line down to
   * coui_window_bg_with_card, from 0x7f08025f to 0x7f08035a. That is close to half of the 330
   * fields in the class. Within this run the steps between values range from one up to 21.
   */
  public static final int coui_activity_title_bar = 0x7f08025f;

  public static final int coui_alert_bottom_dialog_corner_button_background = 0x7f080261;

  public static final int coui_alert_dialog_background = 0x7f080262;

  public static final int coui_alert_dialog_background_rotate = 0x7f080263;

  public static final int coui_alert_dialog_builder_background = 0x7f080264;

  public static final int coui_alert_dialog_builder_bottom_background = 0x7f080265;

  public static final int coui_alert_dialog_builder_rotate_background = 0x7f080266;

  public static final int coui_alert_dialog_item_background = 0x7f080267;

  public static final int coui_alert_dialog_tiny_background = 0x7f080268;

  public static final int coui_alert_dialog_tiny_builder_background = 0x7f080269;

  /**
   * The name coui_alertdialog_button_background sorts after
   * coui_alert_dialog_tiny_builder_background. This is because the underscore (0x5F) comes before
   * the lowercase letter d (0x64) in ASCII, and its value 0x7f08026a is higher by one, which fits
   * that byte-wise order.
   */
  public static final int coui_alertdialog_button_background = 0x7f08026a;

  public static final int coui_alertdialog_content_background = 0x7f08026b;

  public static final int coui_alertdialog_content_full_background = 0x7f08026c;

  public static final int coui_alertdialog_list_area = 0x7f08026d;

  public static final int coui_alertdialog_title_bar = 0x7f08026e;

  public static final int coui_auto_complete_popup_window_background = 0x7f08026f;

  public static final int coui_back_arrow = 0x7f080270;

  public static final int coui_back_arrow_disabled = 0x7f080271;

  public static final int coui_back_arrow_normal = 0x7f080272;

  public static final int coui_back_arrow_pressed = 0x7f080273;

  public static final int coui_bottom_alert_dialog_bg = 0x7f080276;

  public static final int coui_btn_check = 0x7f080279;

  public static final int coui_btn_check_off_disabled = 0x7f08027b;

  public static final int coui_btn_check_off_normal = 0x7f08027c;

  public static final int coui_btn_check_on_disabled = 0x7f08027d;

  public static final int coui_btn_check_on_normal = 0x7f08027e;

  public static final int coui_btn_eye_off = 0x7f08027f;

  public static final int coui_btn_eye_off_anim = 0x7f080280;

  /**
   * The value jumps by four, from 0x7f080280 on the previous line to 0x7f080284 here. The eye_off
   * and eye_on names sit next to each other in the source, yet no arithmetic on one value yields
   * the other, so any pairing has to go through the names.
   */
  public static final int coui_btn_eye_on = 0x7f080284;

  public static final int coui_btn_eye_on_anim = 0x7f080285;

  public static final int coui_btn_next = 0x7f080289;

  public static final int coui_btn_next_disabled = 0x7f08028a;

  public static final int coui_btn_next_normal = 0x7f08028b;

  public static final int coui_btn_next_pressed = 0x7f08028c;

  public static final int coui_btn_part_check_on_disabled = 0x7f08028d;

  public static final int coui_btn_part_check_on_normal = 0x7f08028e;

  public static final int coui_btn_radio = 0x7f08028f;

  public static final int coui_btn_radio_off = 0x7f080290;

  public static final int coui_btn_radio_off_disabled = 0x7f080291;

  public static final int coui_btn_radio_off_to_on_animation = 0x7f080292;

  public static final int coui_btn_radio_on = 0x7f080293;

  public static final int coui_btn_radio_on_disabled = 0x7f080294;

  public static final int coui_btn_radio_on_to_off_animation = 0x7f080295;

  public static final int coui_center_alert_dialog_bg = 0x7f08029a;

  public static final int coui_checkbox_part_to_selected = 0x7f08029b;

  public static final int coui_checkbox_part_to_selected_for_disabled = 0x7f08029c;

  public static final int coui_checkbox_part_to_unselected = 0x7f08029d;

  public static final int coui_checkbox_selected_to_part = 0x7f08029e;

  public static final int coui_checkbox_selected_to_part_for_disabled = 0x7f08029f;

  public static final int coui_checkbox_selected_to_unselected = 0x7f0802a0;

  public static final int coui_checkbox_state = 0x7f0802a1;

  public static final int coui_checkbox_unselected_to_part = 0x7f0802a2;

  public static final int coui_checkbox_unselected_to_selected = 0x7f0802a3;

  /**
   * There is a gap of eleven from the previous field, 0x7f0802a3, to 0x7f0802ae. The field order
   * still follows the names, so a newly added field belongs at its alphabetical place with a value
   * that no other field uses. Otherwise two names would compare equal as ints.
   */
  public static final int coui_divider_horizontal_default = 0x7f0802ae;

  public static final int coui_divider_horizontal_without_padding = 0x7f0802af;

  public static final int coui_divider_popuplist = 0x7f0802b0;

  public static final int coui_edittext_default_background = 0x7f0802b3;

  public static final int coui_edittext_default_background_focus = 0x7f0802b4;

  public static final int coui_edittext_default_background_focus_tint = 0x7f0802b5;

  public static final int coui_edittext_default_background_normal = 0x7f0802b6;

  public static final int coui_edittext_password_icon = 0x7f0802b7;

  public static final int coui_edittext_warning_background = 0x7f0802b9;

  public static final int coui_edittext_warning_background_normal = 0x7f0802ba;

  public static final int coui_fast_scroller_message_background = 0x7f0802bb;

  public static final int coui_fast_scroller_slide_bar_background = 0x7f0802bc;

  public static final int coui_fast_scroller_union = 0x7f0802bd;

  public static final int coui_free_bottom_alert_dialog_background = 0x7f0802bf;

  public static final int coui_grid_selector_background = 0x7f0802c1;

  public static final int coui_grid_selector_background_focus = 0x7f0802c2;

  public static final int coui_grid_selector_background_pressed = 0x7f0802c3;

  public static final int coui_icon_btn_check = 0x7f0802c8;

  public static final int coui_icon_btn_check_off_disablel = 0x7f0802c9;

  public static final int coui_icon_btn_check_off_normal = 0x7f0802ca;

  public static final int coui_icon_btn_check_on_disablel = 0x7f0802cb;

  public static final int coui_icon_btn_check_on_normal = 0x7f0802cc;

  public static final int coui_icon_btn_selected_to_unselected = 0x7f0802cd;

  public static final int coui_icon_btn_unselected_to_selected = 0x7f0802ce;

  /**
   * Because the values rise strictly from top to bottom, no two fields share a number. A Java
   * switch that uses several of these names as case labels compiles only while that holds: two
   * fields with equal values placed in the same switch would be rejected as duplicate case labels.
   */
  public static final int coui_install_load_progress_circle_load = 0x7f0802d7;

  public static final int coui_install_load_progress_circle_pause = 0x7f0802d8;

  public static final int coui_install_load_progress_circle_reload = 0x7f0802d9;

  public static final int coui_list_expandable_indicator = 0x7f0802db;

  public static final int coui_list_selector_background = 0x7f0802dd;

  public static final int coui_list_selector_background_disabled = 0x7f0802de;

  public static final int coui_list_selector_background_transition = 0x7f0802df;

  public static final int coui_menu_background = 0x7f0802e2;

  public static final int coui_menu_dropdown_panel = 0x7f0802e3;

  public static final int coui_menu_ic_cancel = 0x7f0802e4;

  public static final int coui_menu_ic_cancel_disable = 0x7f0802e5;

  public static final int coui_menu_ic_cancel_normal = 0x7f0802e6;

  public static final int coui_menu_ic_checkbox = 0x7f0802e7;

  public static final int coui_menu_ic_checkbox_selected = 0x7f0802e8;

  public static final int coui_menu_ic_save = 0x7f0802e9;

  public static final int coui_menu_ic_save_disable = 0x7f0802ea;

  public static final int coui_menu_ic_save_normal = 0x7f0802eb;

  public static final int coui_number_text_cursor_default = 0x7f0802ee;

  public static final int coui_number_text_select_middle_tint = 0x7f0802ef;

  /**
   * The step here is 21, from 0x7f0802ef to 0x7f080304, which is the largest gap between
   * neighbouring fields in the class. Any table indexed by value minus the lowest value would need
   * 545 slots to cover the full span while using only 330 of them.
   */
  public static final int coui_popup_list_selector = 0x7f080304;

  public static final int coui_popup_window_background = 0x7f080308;

  public static final int coui_popup_window_bg = 0x7f080309;

  public static final int coui_progress_indeterminate_horizontal = 0x7f08030c;

  public static final int coui_progressbar_indeterminate1 = 0x7f08030d;

  public static final int coui_progressbar_indeterminate2 = 0x7f08030e;

  public static final int coui_progressbar_indeterminate3 = 0x7f08030f;

  public static final int coui_rate_star_big_half = 0x7f080310;

  public static final int coui_rate_star_big_off = 0x7f080311;

  public static final int coui_rate_star_big_on = 0x7f080312;

  public static final int coui_rate_star_small_half = 0x7f080313;

  public static final int coui_rate_star_small_off = 0x7f080314;

  public static final int coui_rate_star_small_on = 0x7f080315;

  public static final int coui_ratingbar_drawable_big = 0x7f080316;

  public static final int coui_ratingbar_drawable_small = 0x7f080317;

  public static final int coui_round_image_view_shadow = 0x7f080319;

  public static final int coui_scrollbar_handle_vertical = 0x7f08031a;

  public static final int coui_scrollbar_handle_vertical_dark = 0x7f08031b;

  public static final int coui_scrollbar_thumb = 0x7f08031c;

  public static final int coui_search_clear_selector = 0x7f08031d;

  public static final int coui_search_view_close_button_selector = 0x7f08031e;

  public static final int coui_search_view_cursor = 0x7f08031f;

  public static final int coui_search_view_icon = 0x7f080320;

  public static final int coui_search_view_voice_icon = 0x7f080321;

  public static final int coui_searchview_cancel_button_bg = 0x7f080322;

  public static final int coui_searchview_corner_rect_bg = 0x7f080323;

  public static final int coui_searchview_edit_background = 0x7f080324;

  public static final int coui_searchview_textfield_default = 0x7f080325;

  public static final int coui_searchview_textfield_disable = 0x7f080326;

  public static final int coui_searchview_voice = 0x7f080327;

  public static final int coui_searchview_voice_normal = 0x7f080328;

  public static final int coui_searchview_voice_pressed = 0x7f080329;

  public static final int coui_shape_btn_check = 0x7f08032a;

  public static final int coui_shape_btn_check_off_disabled = 0x7f08032b;

  public static final int coui_shape_btn_check_off_normal = 0x7f08032c;

  public static final int coui_shape_btn_check_on_disabled = 0x7f08032d;

  /**
   * Each field is still emitted in the class file with its constant value. So a lookup by name at
   * run time, such as Class.getField followed by getInt, reads the number from this class and
   * reflects edits without the caller being recompiled. A direct source reference does not,
   * because it is inlined.
   */
  public static final int coui_shape_btn_check_on_normal = 0x7f08032e;

  public static final int coui_shape_checkbox_part_to_unselected = 0x7f08032f;

  public static final int coui_shape_checkbox_selected_to_unselected = 0x7f080330;

  public static final int coui_shape_checkbox_state = 0x7f080331;

  public static final int coui_shape_checkbox_unselected_to_part = 0x7f080332;

  public static final int coui_shape_checkbox_unselected_to_selected = 0x7f080333;

  public static final int coui_spinner_dropdown_background = 0x7f080337;

  public static final int coui_spinner_dropdown_background_down = 0x7f080338;

  public static final int coui_spinner_dropdown_background_up = 0x7f080339;

  public static final int coui_statusbar_bg = 0x7f08033a;

  public static final int coui_stepper_minus = 0x7f08033b;

  public static final int coui_stepper_plus = 0x7f08033c;

  public static final int coui_support_menu_item_cover = 0x7f08033d;

  public static final int coui_text_cursor_default = 0x7f080342;

  public static final int coui_text_select_left_default = 0x7f080343;

  public static final int coui_text_select_left_tint = 0x7f080344;

  public static final int coui_text_select_middle_default = 0x7f080345;

  public static final int coui_text_select_middle_tint = 0x7f080346;

  public static final int coui_text_select_right_default = 0x7f080347;

  public static final int coui_text_select_right_tint = 0x7f080348;

  public static final int coui_toolbar_menu_bg = 0x7f080350;

  public static final int coui_toolbar_menu_icon_more = 0x7f080351;

  public static final int coui_toolbar_menu_icon_more_disable = 0x7f080352;

  public static final int coui_toolbar_menu_icon_more_normal = 0x7f080353;

  public static final int coui_toolbar_menu_icon_more_pressed = 0x7f080354;

  public static final int coui_toolbar_text_menu_bg = 0x7f080355;

  public static final int coui_window_background_selector = 0x7f080358;

  public static final int coui_window_background_with_card_selector = 0x7f080359;

  public static final int coui_window_bg_with_card = 0x7f08035a;

  /**
   * The design_ group holds five consecutive values, 0x7f08035d to 0x7f080361. Renaming a field
   * here breaks only sources that name it when they are next compiled. Classes that were already
   * compiled keep working, because they hold the literal and not a reference to the field.
   */
  public static final int design_fab_background = 0x7f08035d;

  public static final int design_ic_visibility = 0x7f08035e;

  public static final int design_ic_visibility_off = 0x7f08035f;

  public static final int design_password_eye = 0x7f080360;

  public static final int design_snackbar_background = 0x7f080361;

  public static final int ic_clock_black_24dp = 0x7f080376;

  public static final int ic_default_delete = 0x7f080378;

  public static final int ic_edit_text_delete = 0x7f08037a;

  public static final int ic_edit_text_delete_desk_white = 0x7f08037b;

  public static final int ic_edit_text_delete_search_view = 0x7f08037c;

  public static final int ic_keyboard_black_24dp = 0x7f08037e;

  /**
   * This value is 0x7f080382, which is 2131231618 in decimal: 0x7f080000 (2131230720) plus 0x382
   * (898). Every value in the class can be converted the same way, since the upper half is the
   * same for all of them.
   */
  public static final int ic_m3_chip_check = 0x7f080382;

  public static final int ic_m3_chip_checked_circle = 0x7f080383;

  public static final int ic_m3_chip_close = 0x7f080384;

  public static final int ic_minus_sign = 0x7f080385;

  public static final int ic_minus_sign_disable = 0x7f080386;

  public static final int ic_mtrl_checked_circle = 0x7f080387;

  public static final int ic_mtrl_chip_checked_black = 0x7f080388;

  public static final int ic_mtrl_chip_checked_circle = 0x7f080389;

  public static final int ic_mtrl_chip_close_circle = 0x7f08038a;

  public static final int ic_plus_sign = 0x7f08038b;

  public static final int ic_plus_sign_disable = 0x7f08038c;

  public static final int ic_search_clear_normal = 0x7f08038e;

  public static final int ic_search_clear_pressed = 0x7f08038f;

  public static final int m3_popupmenu_background_overlay = 0x7f0803a3;

  public static final int m3_radiobutton_ripple = 0x7f0803a4;

  public static final int m3_selection_control_ripple = 0x7f0803a5;

  public static final int m3_tabs_background = 0x7f0803a6;

  public static final int m3_tabs_line_indicator = 0x7f0803a7;

  public static final int m3_tabs_rounded_line_indicator = 0x7f0803a8;

  public static final int m3_tabs_transparent_background = 0x7f0803a9;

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
   * The name mtrl_dialog_background sorts after material_ic_menu_arrow_up_black_24dp because t
   * (0x74) comes after a (0x61) at the second letter. The value rises from 0x7f0803b3 to
   * 0x7f0803bf, a step of twelve.
   */
  public static final int mtrl_dialog_background = 0x7f0803bf;

  public static final int mtrl_dropdown_arrow = 0x7f0803c0;

  public static final int mtrl_ic_arrow_drop_down = 0x7f0803c1;

  public static final int mtrl_ic_arrow_drop_up = 0x7f0803c2;

  public static final int mtrl_ic_cancel = 0x7f0803c3;

  public static final int mtrl_ic_error = 0x7f0803c7;

  public static final int mtrl_navigation_bar_item_background = 0x7f0803c9;

  public static final int mtrl_popupmenu_background = 0x7f0803ca;

  public static final int mtrl_popupmenu_background_overlay = 0x7f0803cb;

  public static final int mtrl_tabs_default_indicator = 0x7f0803d8;

  public static final int navigation_empty_icon = 0x7f0803d9;

  public static final int notification_action_background = 0x7f0803da;

  public static final int notification_bg = 0x7f0803db;

  public static final int notification_bg_low = 0x7f0803dc;

  public static final int notification_bg_low_normal = 0x7f0803dd;

  public static final int notification_bg_low_pressed = 0x7f0803de;

  public static final int notification_bg_normal = 0x7f0803df;

  public static final int notification_bg_normal_pressed = 0x7f0803e0;

  public static final int notification_icon_background = 0x7f0803e1;

  public static final int notification_template_icon_bg = 0x7f0803e4;

  public static final int notification_template_icon_low_bg = 0x7f0803e5;

  public static final int notification_tile_bg = 0x7f0803e6;

  public static final int notify_panel_notification_icon_bg = 0x7f0803e7;

  public static final int red_dot_stroke_circle = 0x7f0803ec;

  public static final int search_linear_divider = 0x7f0803ef;

  /**
   * The word switch in these names is ordinary identifier text. It has nothing to do with the Java
   * switch statement, and a field name cannot be just a reserved word, so switch_ names like this
   * one are legal only because of the suffix after the underscore.
   */
  public static final int switch_custom_track_off = 0x7f0803f1;

  public static final int switch_custom_track_off_disable = 0x7f0803f2;

  public static final int switch_custom_track_on = 0x7f0803f3;

  public static final int switch_custom_track_on_disable = 0x7f0803f4;

  public static final int switch_loading = 0x7f0803f5;

  public static final int switch_themed_checked_drawable = 0x7f0803f6;

  public static final int switch_themed_loading_checked_background = 0x7f0803f7;

  public static final int switch_themed_loading_unchecked_background = 0x7f0803f8;

  public static final int switch_themed_unchecked_drawable = 0x7f0803f9;

  public static final int switch_track_background = 0x7f0803fa;

  /**
   * The name test_level_drawable comes before text_ripple_bg because s (0x73) sorts before x
   * (0x78) at the third letter. The values are consecutive, 0x7f0803fb and 0x7f0803fc, in the same
   * order.
   */
  public static final int test_level_drawable = 0x7f0803fb;

  public static final int text_ripple_bg = 0x7f0803fc;

  public static final int tooltip_frame_dark = 0x7f0803fe;

  /**
   * This is the highest value, 0x7f0803ff, which is 2131231743 in decimal and still below
   * Integer.MAX_VALUE (2147483647). So every field here is a positive int, and an ordinary signed
   * comparison orders them the same way as their hex forms.
   */
  public static final int tooltip_frame_light = 0x7f0803ff;
}
