/*
 * Holds id resource values as int fields. Eight carry inline values and are compile-time
 * constants; the rest are blank finals assigned once in the static block, so they are not constant
 * expressions and are read from this class at run time.
 */
package com.oplus.oss;

public final class R$id {
  /**
   * about_app_icon can be a switch case label, whereas about_app_name and about_app_version,
   * though numbered right after it (2131296275, 2131296276), cannot, because they are assigned in
   * the static block.
   */
  public static final int about_app_icon = 2131296274;

  public static final int about_app_name;

  public static final int about_app_version;

  public static final int ai_indicator;

  public static final int ai_viewpager;

  public static final int appbar_layout;

  public static final int assignment = 2131296367;

  public static final int btn_confirm;

  public static final int contentTv;

  public static final int contentView;

  public static final int divider_bottom;

  public static final int divider_line;

  /**
   * divider_shortcut (2131296553) is inline while divider_bottom and divider_line just before it
   * are blank finals, so the run 2131296551 to 2131296553 is split across both kinds.
   */
  public static final int divider_shortcut = 2131296553;

  public static final int guideline_right = 2131296632;

  public static final int icon;

  public static final int iv_logo;

  public static final int layout_base;

  public static final int license_content;

  public static final int license_group;

  public static final int ll_list_layout;

  public static final int ll_statement_content_layout;

  /**
   * The child id (2131296729) is inline, while its parent name ll_statement_content_layout
   * (2131296728) is a blank final.
   */
  public static final int ll_statement_content_layout_child = 2131296729;

  public static final int loadingView = 2131296730;

  public static final int preference_highlighted;

  public static final int rl_custom_layout;

  public static final int rl_custom_parent_layout;

  public static final int rootView = 2131296948;

  /**
   * scrollView (2131296963) precedes scroll_custom_layout (2131296966) because names are ordered
   * by character code and V sorts before the underscore; contentTv and contentView follow the same
   * rule.
   */
  public static final int scrollView;

  public static final int scroll_custom_layout;

  public static final int scroll_text;

  public static final int scroll_text_statement_protocol;

  public static final int scroll_text_statement_protocol_container;

  public static final int shortcut_layout;

  public static final int sl_statement_content_layout;

  public static final int small_land_btn_confirm;

  public static final int small_land_btn_exit;

  public static final int small_land_button_layout;

  public static final int statement_protocol;

  public static final int statement_protocol_1;

  public static final int sw_column;

  public static final int sw_shortcut;

  public static final int text;

  public static final int textView2 = 2131297096;

  public static final int toolbar;

  public static final int tv_column_info;

  public static final int tv_logo_message;

  public static final int tv_logo_name;

  public static final int tv_logo_sub_title;

  public static final int tv_shortcut_info;

  public static final int tv_show_column;

  public static final int tv_show_shortcut;

  public static final int txt_exit;

  public static final int txt_statement;

  public static final int webview_statement;

  public static final int wlan_layout;

  static {
    // Reading any field assigned below triggers this class's initialization; reading an inline one
    // such as rootView does not, since its value is already built into the caller.
    about_app_name = 2131296275;
    about_app_version = 2131296276;
    ai_indicator = 2131296342;
    ai_viewpager = 2131296343;
    appbar_layout = 2131296361;
    btn_confirm = 2131296398;
    contentTv = 2131296464;
    contentView = 2131296465;
    divider_bottom = 2131296551;
    divider_line = 2131296552;
    icon = 2131296645;
    iv_logo = 2131296681;
    layout_base = 2131296705;
    license_content = 2131296712;
    license_group = 2131296713;
    ll_list_layout = 2131296726;
    ll_statement_content_layout = 2131296728;
    preference_highlighted = 2131296906;
    rl_custom_layout = 2131296942;
    rl_custom_parent_layout = 2131296943;
    scrollView = 2131296963;
    scroll_custom_layout = 2131296966;
    scroll_text = 2131296967;
    scroll_text_statement_protocol = 2131296968;
    scroll_text_statement_protocol_container = 2131296969;
    shortcut_layout = 2131297000;
    sl_statement_content_layout = 2131297009;
    small_land_btn_confirm = 2131297018;
    small_land_btn_exit = 2131297019;
    small_land_button_layout = 2131297020;
    statement_protocol = 2131297052;
    statement_protocol_1 = 2131297053;
    sw_column = 2131297064;
    sw_shortcut = 2131297065;
    text = 2131297089;
    toolbar = 2131297123;
    tv_column_info = 2131297144;
    tv_logo_message = 2131297156;
    tv_logo_name = 2131297157;
    tv_logo_sub_title = 2131297158;
    tv_shortcut_info = 2131297163;
    tv_show_column = 2131297164;
    tv_show_shortcut = 2131297165;
    txt_exit = 2131297177;
    txt_statement = 2131297179;
    webview_statement = 2131297215;
    wlan_layout = 2131297220;
  }

  private R$id() {}
}
