/*
 * Holds four color resource ids, all inline int constants; black and blue are consecutive at
 * 2131099805 and 2131099806.
 */
package com.oplus.oss;

public final class R$color {
  public static final int black = 2131099805;

  public static final int blue = 2131099806;

  public static final int transparent = 2131101835;

  public static final int white = 2131101836;

  private R$color() {}
}
