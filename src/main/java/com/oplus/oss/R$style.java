/*
 * Holds style and theme resource ids as int fields, with only AppNoTitleDarkTheme, AppNoTitleTheme
 * and VerticalButStyle assigned in the static block. Names are ordered by character code, so
 * Settings_BaseTheme (2131952293) precedes Settings_PreferenceActivityBaseTheme (2131952294)
 * because B sorts before P.
 */
package com.oplus.oss;

public final class R$style {
  public static final int ActivityBaseTheme = 2131951617;

  public static final int AppNoTitleDarkTheme;

  public static final int AppNoTitleTheme;

  public static final int BaseTheme = 2131951957;

  public static final int BottomDialogAnimation = 2131951958;

  public static final int COUIAlertDialogIconStyle = 2131951996;

  public static final int COUIAlertDialogTitleTemplateStyle = 2131952012;

  public static final int DialogActivity = 2131952131;

  public static final int DialogActivityNoAnim = 2131952132;

  public static final int DialogTheme = 2131952133;

  public static final int Settings_BaseTheme = 2131952293;

  public static final int Settings_PreferenceActivityBaseTheme = 2131952294;

  public static final int TransparentActivity = 2131952766;

  public static final int VerticalButStyle;

  static {
    // AppNoTitleDarkTheme is one below AppNoTitleTheme (2131951664, 2131951665), since Dark sorts
    // before Theme.
    AppNoTitleDarkTheme = 2131951664;
    AppNoTitleTheme = 2131951665;
    VerticalButStyle = 2131952768;
  }

  private R$style() {}
}
