/*
 * Holds drawable resource ids as int fields on a class with a private constructor. Seventeen are
 * blank finals set in the static block, so reading one initializes this class and fetches the
 * value at run time; the other seven are inline constants.
 */
package com.oplus.oss;

public final class R$drawable {
  public static final int ai_search_icon = 2131231278;

  public static final int ai_search_icon_foreground = 2131231279;

  public static final int ai_search_setting_icon = 2131231280;

  /**
   * The fifteen ask_guide_ ids are consecutive, 2131231281 to 2131231295, with the numbered os16
   * sets between ask_guide_large and ask_guide_pad because of name order; within one set the
   * suffix n gives base plus n minus 1, e.g. ask_guide_os16_pad3 = 2131231286 + 2 = 2131231288.
   */
  public static final int ask_guide_large;

  public static final int ask_guide_os16_large1;

  public static final int ask_guide_os16_large2;

  public static final int ask_guide_os16_large3;

  public static final int ask_guide_os16_large4;

  public static final int ask_guide_os16_pad1;

  public static final int ask_guide_os16_pad2;

  public static final int ask_guide_os16_pad3;

  public static final int ask_guide_os16_pad4;

  public static final int ask_guide_os16_small1;

  public static final int ask_guide_os16_small2;

  public static final int ask_guide_os16_small3;

  public static final int ask_guide_os16_small4;

  public static final int ask_guide_pad;

  public static final int ask_guide_small;

  public static final int icon_breeno;

  public static final int icon_memory;

  public static final int permission_hint_icon = 2131231720;

  public static final int rwm = 2131231726;

  public static final int setting_ai_background = 2131231728;

  public static final int toolbar_bg = 2131231741;

  static {
    ask_guide_large = 2131231281;
    ask_guide_os16_large1 = 2131231282;
    ask_guide_os16_large2 = 2131231283;
    ask_guide_os16_large3 = 2131231284;
    ask_guide_os16_large4 = 2131231285;
    ask_guide_os16_pad1 = 2131231286;
    ask_guide_os16_pad2 = 2131231287;
    ask_guide_os16_pad3 = 2131231288;
    ask_guide_os16_pad4 = 2131231289;
    ask_guide_os16_small1 = 2131231290;
    ask_guide_os16_small2 = 2131231291;
    ask_guide_os16_small3 = 2131231292;
    ask_guide_os16_small4 = 2131231293;
    ask_guide_pad = 2131231294;
    ask_guide_small = 2131231295;
    icon_breeno = 2131231635;
    icon_memory = 2131231642;
  }

  private R$drawable() {}
}
