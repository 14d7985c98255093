/*
 * Holds dimension resource ids as int fields; those with a value in the declaration are
 * compile-time constants built into any code that reads them, while those left blank get their
 * value from the static block and are read from this class at run time. Values climb with the
 * sorted field names, so common_margin is 2131165338 and common_margin_16 is 2131165339.
 */
package com.oplus.oss;

public final class R$dimen {
  /**
   * The ten ai_ask_guide_ fields are all blank finals: heights 2131165277 to 2131165281, then
   * widths 2131165282 to 2131165286, with the large, large_os16, pad, small and small_os16
   * variants in the same order in both runs.
   */
  public static final int ai_ask_guide_height_large;

  public static final int ai_ask_guide_height_large_os16;

  public static final int ai_ask_guide_height_pad;

  public static final int ai_ask_guide_height_small;

  public static final int ai_ask_guide_height_small_os16;

  public static final int ai_ask_guide_width_large;

  public static final int ai_ask_guide_width_large_os16;

  public static final int ai_ask_guide_width_pad;

  public static final int ai_ask_guide_width_small;

  public static final int ai_ask_guide_width_small_os16;

  public static final int category_top_padding;

  public static final int common_margin;

  public static final int common_margin_16 = 2131165339;

  public static final int content_margin_left;

  public static final int divider_height;

  /**
   * dp_12, dp_16, dp_18 and dp_24 are consecutive inline ids, 2131166683 to 2131166686; the number
   * in each name does not appear in its value.
   */
  public static final int dp_12 = 2131166683;

  public static final int dp_16 = 2131166684;

  public static final int dp_18 = 2131166685;

  public static final int dp_24 = 2131166686;

  public static final int gutter;

  public static final int line_alpha_range_change_offset;

  public static final int line_width_range_count_height;

  public static final int list_to_ex_top_padding;

  public static final int list_view_item_text_size = 2131166738;

  public static final int loading_preference_item_min_size = 2131166739;

  public static final int loading_preference_min_height = 2131166740;

  public static final int preference_fragment_item_padding_side;

  /**
   * The five setting_ fields run 2131167459 to 2131167463 without gaps and are all inline.
   */
  public static final int setting_about_app_info_icon_inner_margin = 2131167459;

  public static final int setting_about_app_info_icon_margin_top = 2131167460;

  public static final int setting_about_app_info_name_text_size = 2131167461;

  public static final int setting_license_content_text_size = 2131167462;

  public static final int setting_license_text_margin_top = 2131167463;

  public static final int toolbar_margin_top = 2131167602;

  static {
    // Each blank final gets its single value here; removing a line breaks compilation, because a
    // static final must be assigned by the end of class initialization.
    ai_ask_guide_height_large = 2131165277;
    ai_ask_guide_height_large_os16 = 2131165278;
    ai_ask_guide_height_pad = 2131165279;
    ai_ask_guide_height_small = 2131165280;
    ai_ask_guide_height_small_os16 = 2131165281;
    ai_ask_guide_width_large = 2131165282;
    ai_ask_guide_width_large_os16 = 2131165283;
    ai_ask_guide_width_pad = 2131165284;
    ai_ask_guide_width_small = 2131165285;
    ai_ask_guide_width_small_os16 = 2131165286;
    category_top_padding = 2131165327;
    common_margin = 2131165338;
    content_margin_left = 2131165350;
    divider_height = 2131166682;
    gutter = 2131166700;
    line_alpha_range_change_offset = 2131166735;
    line_width_range_count_height = 2131166736;
    list_to_ex_top_padding = 2131166737;
    preference_fragment_item_padding_side = 2131167413;
  }

  private R$dimen() {}
}
