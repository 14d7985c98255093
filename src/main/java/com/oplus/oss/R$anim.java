/*
 * Holds animation resource ids as int fields on a class that cannot be instantiated; the two slide
 * enter and exit ids are set in the static block, the rest inline.
 */
package com.oplus.oss;

public final class R$anim {
  public static final int activity_enter = 2130771980;

  public static final int activity_exit = 2130771981;

  public static final int oplus_open_slide_enter;

  public static final int oplus_open_slide_enter_translate_interpolator = 2130772074;

  public static final int oplus_open_slide_exit;

  public static final int oplus_open_slide_exit_translate_interpolator = 2130772076;

  static {
    oplus_open_slide_enter = 2130772073;
    oplus_open_slide_exit = 2130772075;
  }

  private R$anim() {}
}
