package com.oplus.oss.common.utils;

import android.text.TextUtils;

public class ParseUtils {

  /** Return char at given index or '\0' if index is bad or str is empty/null. */
  public static char charAtOrNull(String str, int index) {
    // The index must lie in [0, length - 1].
    if (TextUtils.isEmpty(str) || index < 0 || index > str.length() - 1) {
      return '\0';
    }
    return str.charAt(index);
  }

  public static boolean isEmptyArray(int[] array) {
    return (array == null) || (array.length <= 0);
  }

  /** Parses the object, as a string, as an int, and returns defValue if it fails. */
  public static int parseIntOrDefault(Object obj, int defValue) {
    try {
      return Integer.parseInt(String.valueOf(obj));
    } catch (NumberFormatException ignored) {
      return defValue;
    }
  }


  /**
   * The method parses an Integer from obj. Characters matching the regexToClean String
   * are removed first. If the parsing fails for some reason, the
   * defaultValue is returned.
   *
   * @param obj The object to parse the integer from (can be null)
   * @param regexToClean A regex defining which characters to remove
   * @param defaultValue The default value to return if parsing fails
   * @return A cleaned integer representation of obj, if possible, else defaultValue
   */
  public static int parseIntAfterRemoving(Object obj, String regexToClean, int defaultValue) {

    if (obj != null) {
      String strVal = obj.toString();
      // regexToClean is a regex. For example, "[^0-9-]" turns "1,234" into 1234.
      strVal = strVal.replaceAll(regexToClean, "");
      return parseIntOrDefault(strVal, defaultValue);
    }
    return defaultValue;
  }

  /**
   * Returns 0 on failure, which cannot be told apart from a parsed 0.
   */
  public static long parseLong(Object obj) {
    return parseLongOrDefault(obj, 0L);
  }

  public static long parseLongOrDefault(Object obj, long defValue) {
    try {
      return Long.parseLong(String.valueOf(obj));
    } catch (NumberFormatException ignored) {
      return defValue;
    }
  }

  public static String toStringOrEmpty(Object obj) {
    return obj == null ? "" : obj.toString();
  }
}
