/*
 * Holds layout resource ids as int fields; six are inline constants and twelve are set in the
 * static block.
 */
package com.oplus.oss;

public final class R$layout {
  public static final int activity_ask_statement;

  public static final int activity_auto_update_dialog;

  public static final int activity_base;

  public static final int activity_dialog_permission;

  public static final int activity_overview;

  public static final int activity_super_breeno_statement;

  public static final int activity_webview;

  /**
   * appbar_with_divider_layout (2131492903) directly follows activity_webview (2131492902) in
   * numbering, but only the former is a compile-time constant.
   */
  public static final int appbar_with_divider_layout = 2131492903;

  public static final int dialog_component_full_page_statement_with_protocol;

  public static final int dialog_component_full_page_statement_with_protocol_small_land;

  public static final int dialog_component_statement_content_item;

  public static final int item_top_guide;

  public static final int layout_head_bar = 2131493088;

  public static final int layout_preference_header = 2131493102;

  public static final int preference_application_info = 2131493164;

  public static final int privacy_policy_activity;

  /**
   * search_setting_top and its _os16 variant are consecutive inline values, 2131493186 and
   * 2131493187, just after privacy_policy_activity at 2131493185.
   */
  public static final int search_setting_top = 2131493186;

  public static final int search_setting_top_os16 = 2131493187;

  static {
    activity_ask_statement = 2131492893;
    activity_auto_update_dialog = 2131492894;
    activity_base = 2131492895;
    activity_dialog_permission = 2131492896;
    activity_overview = 2131492898;
    activity_super_breeno_statement = 2131492900;
    activity_webview = 2131492902;
    dialog_component_full_page_statement_with_protocol = 2131493063;
    dialog_component_full_page_statement_with_protocol_small_land = 2131493064;
    dialog_component_statement_content_item = 2131493065;
    item_top_guide = 2131493083;
    privacy_policy_activity = 2131493185;
  }

  private R$layout() {}
}
