/*
 * Holds one mipmap resource id, dmp_icon, set in the static block rather than inline.
 */
package com.oplus.oss;

public final class R$mipmap {
  public static final int dmp_icon;

  static {
    dmp_icon = 2131689472;
  }

  private R$mipmap() {}
}
