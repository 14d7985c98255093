/*
 * Holds three bool resource ids; is_status_white alone is set in the static block instead of
 * inline.
 */
package com.oplus.oss;

public final class R$bool {
  public static final int is_immersive_theme = 2131034128;

  public static final int is_small_screen_devices = 2131034132;

  public static final int is_status_white;

  static {
    is_status_white = 2131034134;
  }

  private R$bool() {}
}
