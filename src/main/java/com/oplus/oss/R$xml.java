/*
 * Holds xml resource ids as int fields; the five fragment_ask_ ids are set in the static block.
 * The largest value here, 2132082695, still lies below Integer.MAX_VALUE, 2147483647, so every id
 * is a positive int.
 */
package com.oplus.oss;

public final class R$xml {
  public static final int fragment_ask_about;

  public static final int fragment_ask_privacy;

  public static final int fragment_ask_resource;

  public static final int fragment_ask_setting;

  public static final int fragment_ask_setting_os16;

  public static final int network_security_config = 2132082695;

  /**
   * Declared last but numbered lowest, 2132082688: the position of a declaration does not set its
   * value, while name order matches the numbering.
   */
  public static final int file_paths = 2132082688;

  static {
    fragment_ask_about = 2132082689;
    fragment_ask_privacy = 2132082690;
    fragment_ask_resource = 2132082691;
    fragment_ask_setting = 2132082692;
    fragment_ask_setting_os16 = 2132082693;
  }

  private R$xml() {}
}
