/*
 * Holds one raw resource id, service_define, as an inline int constant, 2131820554.
 */
package com.oplus.oss;

public final class R$raw {
  public static final int service_define = 2131820554;

  private R$raw() {}
}
