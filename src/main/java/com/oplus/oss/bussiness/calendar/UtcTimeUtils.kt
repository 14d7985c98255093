/*
 * Returns the default time zone's current offset from UTC in milliseconds, or 0 if the lookup
 * throws.
 */
package com.oplus.oss.bussiness.calendar

import com.oplus.oss.common.utils.DmpLog
import java.util.TimeZone

object UtcTimeUtils {
  @JvmStatic
  fun getTimeZoneOffset(): Int {
    return try {
      val zone = TimeZone.getDefault()
      zone.getOffset(System.currentTimeMillis())
    } catch (e: Exception) {
      DmpLog.report("UtcTimeUtils", "findTimeZone failed,$e")
      0
    }
  }
}
