/*
 * Converts between epoch timestamps, ISO 8601 strings and readable date strings, and derives
 * reminder times from a start time. Some formatters use an explicit zone id and others use the
 * system default zone. buildTimeRangeInfo formats its start, end and reminder instants through
 * formatTimestampInZone. buildRemindTimes and buildFormattedRemindTimes do the same minute-offset
 * arithmetic. buildFormattedRemindTimes then passes each result through formatMillisString.
 * addIsoDuration relies on normalizeIsoDuration to rewrite short duration strings before
 * Duration.parse sees them.
 */
package com.oplus.oss.common.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TimeUtils {
    /**
     * The millis pattern uses a colon before the milliseconds, not a dot. formatNowWithMillis and
     * formatNowCompact share these static formatters.
     */
    public static final DateTimeFormatter millisFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
    public static final DateTimeFormatter compactFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ENGLISH);

    /**
     * Adds an ISO 8601 duration, in milliseconds, to base. If the string does not start with "P"
     * or fails to parse, 0 is added and base comes back unchanged. For example, base 1000 with
     * "P1D" returns 86,401,000. A null isoTime throws NullPointerException, which is not caught.
     */
    public static long addIsoDuration(long base, String isoTime) {
        long duration = 0L;
        try {
            String tmpTime = isoTime;
            if (tmpTime.startsWith("P")) {
                // Without normalizing, "P30M" would be rejected by Duration.parse. It becomes
                // "PT30M", so the M is read as 30 minutes, not months.
                tmpTime = normalizeIsoDuration(tmpTime);
                Duration parsedDuration = Duration.parse(tmpTime);
                duration = parsedDuration.toMillis();
            } else {
                DmpLog.error("TimeUtils", "Invalid duration format, should start with P: " + tmpTime);
            }
        } catch (DateTimeParseException e) {
            DmpLog.error("TimeUtils", "time of [ISO 8601] format error: " + isoTime);
        }
        return base + duration;
    }

    /**
     * Both times are epoch-millisecond strings shown in the given zone. Any failure, such as a
     * non-numeric value or an unknown zone id, is swallowed. Because every put comes after all
     * parsing, a failure leaves the map empty rather than partly filled.
     */
    public static Map<String, Object> buildTimeRangeInfo(
            String startTimeMillisStr,
            String endTimeMillisStr,
            List<String> remindStartTimeList,
            String timeZoneId) {
        Map<String, Object> timeRangeInfo = new HashMap<>();
        try {
            Instant start = Instant.ofEpochMilli(Long.parseLong(startTimeMillisStr));
            Instant end = Instant.ofEpochMilli(Long.parseLong(endTimeMillisStr));

            ZoneId zone = ZoneId.of(timeZoneId);
            ZonedDateTime startZoned = start.atZone(zone);
            ZonedDateTime endZoned = end.atZone(zone);

            DateTimeFormatter isoFormatter =
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String startDateTime = startZoned.format(isoFormatter);
            String endDateTime = endZoned.format(isoFormatter);

            List<String> remindTimes = new ArrayList<>();
            if (remindStartTimeList != null && !remindStartTimeList.isEmpty()) {
                for (String remindStr : remindStartTimeList) {
                    // Each element is an epoch-millisecond string. An empty string or "0" adds a
                    // null entry to the list.
                    String remindTime = formatTimestampInZone(remindStr, timeZoneId);
                    remindTimes.add(remindTime);
                }
            }

            timeRangeInfo.put("timezone", timeZoneId);
            timeRangeInfo.put("startTime", startDateTime);
            timeRangeInfo.put("endTime", endDateTime);
            // remindTimes is left out of the map entirely when there are no reminders, rather than
            // stored as an empty list.
            if (!remindTimes.isEmpty()) {
                timeRangeInfo.put("remindTimes", remindTimes);
            }
        } catch (Exception e) {
            // ignore
        }
        return timeRangeInfo;
    }

    /**
     * The first parameter holds epoch milliseconds, not a zone. Empty or "0" returns null. A
     * non-numeric value throws NumberFormatException to the caller.
     */
    public static String formatTimestampInZone(String timeZone, String timeZoneId) {
        return TextUtils.isEmpty(timeZone) || timeZone.equals("0") ? null :
                Instant.ofEpochMilli(Long.parseLong(timeZone))
                    .atZone(ZoneId.of(timeZoneId))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class keeps mutable state and can't
     * be shared between threads.
     */
    public static String formatDate(Date timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(timestamp);
    }

    /**
     * Only strings that start with "P" and have no "T" are rewritten. For example, "P1D" stays as
     * it is, "P2D3H" becomes "P2DT3H", and "P30M" becomes "PT30M".
     */
    public static String normalizeIsoDuration(String isoTime) {
        String tmpTime = isoTime;
        if (tmpTime.startsWith("P") && !tmpTime.contains("T")) {
            int dIndex = tmpTime.indexOf('D');
            if (dIndex == tmpTime.length() - 1) {
                return tmpTime;
            }
            if (dIndex != -1) {
                tmpTime = tmpTime.substring(0, dIndex + 1) + "T" + tmpTime.substring(dIndex + 1);
            } else {
                tmpTime = tmpTime.replace("P", "PT");
            }
        }
        return tmpTime;
    }

    public static String formatTimestamp(Long timestamp) {
        try {
            if (timestamp != null && timestamp > 0) {
                // Values below 10,000,000,000 are taken as seconds and scaled, so 1713948781
                // becomes 1713948781000. Larger values are taken as milliseconds already. Null,
                // zero and negative values give "".
                long millis = (timestamp < 10000000000L) ? timestamp * 1000 : timestamp;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return sdf.format(new Date(millis));
            }
        } catch (Exception e) {
            DmpLog.error("TimeUtils", "formatTimestamp error:" + e.getMessage());
        }
        return "";
    }

    /**
     * Subtracts each comma-separated minute count from the start time. For example, "15,60" with
     * "1713948781000" gives "1713947881000" and "1713945181000". A part with spaces or other
     * non-digits, such as " 60", throws NumberFormatException, which is not caught.
     */
    public static List<String> buildRemindTimes(String remindAheadMinutes, String startTimeMillis) {
        List<String> times = new ArrayList<>();
        if (TextUtils.isEmpty(startTimeMillis) || remindAheadMinutes == null || remindAheadMinutes.isEmpty()) {
            return times;
        }
        for (String min : remindAheadMinutes.split(",")) {
            long offsetMs = Long.parseLong(min) * 60 * 1000L;
            times.add(String.valueOf(Long.parseLong(startTimeMillis) - offsetMs));
        }

        return times;
    }

    /**
     * 获取当前时间（含毫秒），格式：yyyy-MM-dd HH:mm:ss:SSS。
     *
     * @return 格式化后的时间字符串
     */
    public static String formatNowWithMillis() {
        // Uses the system default zone, as formatNowCompact does.
        return LocalDateTime.now().format(millisFormatter);
    }

    /**
     * 获取当前时间，格式：yyyyMMdd-HHmmss。
     *
     * @return 格式化后的时间字符串
     */
    public static String formatNowCompact() {
        return LocalDateTime.now().format(compactFormatter);
    }

    /**
     * 将毫秒时间戳字符串转换为本地时间字符串（到秒级别）
     *
     * @param timestampStr 毫秒时间戳字符串，例如："1713948781000"
     * @return 格式化后的时间字符串，格式为 "yyyy-MM-dd HH:mm:ss"
     *         如果输入为空、为0或非法，返回空字符串 ""
     */
    public static String formatMillisString(String timestampStr) {
        if (TextUtils.isEmpty(timestampStr) || "0".equals(timestampStr)) {
            return "";
        }
        try {
            long millis = Long.parseLong(timestampStr);
            Instant instant = Instant.ofEpochMilli(millis);
            // Uses the system default zone, unlike formatTimestampInZone, which takes the zone as
            // an argument.
            ZoneId zoneId = ZoneId.systemDefault();
            LocalDateTime ldt = LocalDateTime.ofInstant(instant, zoneId);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            return ldt.format(formatter);
        } catch (Exception e) {
            return ""; // 解析失败返回空
        }
    }

    /**
     * 判断时间戳是否为合理范围（2000年 ~ 2100年，秒级）
     * @param timestamp 时间戳（秒）
     * @return true=合理，false=兜底异常
     */
    public static boolean isReasonableTimestamp(long timestamp) {
        // Both ends are inclusive and measured in seconds, so 1713948781 passes. A millisecond
        // value such as 1713948781000 exceeds the upper bound and fails.
        return timestamp >= 946684800L && timestamp <= 4102444800L;
    }

    /**
     * 计时方法耗时
     */
    public static long measureElapsedMillis(Runnable runnable) {
        // Measured on the wall clock, so a clock change during the run skews the result. An
        // exception from the runnable propagates and no time is returned.
        long start = System.currentTimeMillis();
        runnable.run();
        return System.currentTimeMillis() - start;
    }

    /**
     * 将 ISO 8601 时间字符串转换为系统默认时区的毫秒时间戳
     * 示例输入："2017-04-03T17:38:00"
     *
     * @param isoTimeStr ISO 格式时间字符串
     * @return 毫秒时间戳，失败返回 -1
     */
    public static long parseIso8601ToMillis(String isoTimeStr) {
        if (TextUtils.isEmpty(isoTimeStr)) {
            return -1;
        }
        try {
            // ISO_LOCAL_DATE_TIME accepts no offset or zone suffix. For example,
            // "2017-04-03T17:38:00Z" fails to parse and the method returns -1.
            LocalDateTime localDateTime = LocalDateTime.parse(isoTimeStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            if (localDateTime == null) {
                return -1;
            }
            ZoneId zoneId = ZoneId.systemDefault();
            if (zoneId == null) {
                return -1;
            }
            // In a daylight-saving gap java.time shifts the time forward. In an overlap it takes
            // the earlier offset.
            ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
            if (zonedDateTime == null) {
                return -1;
            }
            Instant instant = zonedDateTime.toInstant();
            if (instant == null) {
                return -1;
            }
            return instant.toEpochMilli();
        } catch (DateTimeParseException e) {
            DmpLog.error("TimeUtils", "format iso8601 time error:" + e.getMessage());
            return -1;
        }
    }

    /**
     * 构建并格式化提醒时间字符串列表 (yyyy-MM-dd HH:mm:ss)
     *
     * @param remindAheadMinutes 日程提前提醒分钟数，多个用逗号分隔
     * @param startTimeMillis 日程开始时间毫秒数，用于计算提醒时间
     * @return 返回计算并格式化的提醒时间字符串列表。没有提醒时间或开始时间时返回空列表
     */
    public static List<String> buildFormattedRemindTimes(String remindAheadMinutes, String startTimeMillis) {
        List<String> times = new ArrayList<>();
        if (TextUtils.isEmpty(startTimeMillis) || remindAheadMinutes == null || remindAheadMinutes.isEmpty()) {
            return times;
        }
        for (String min : remindAheadMinutes.split(",")) {
            long offsetMs = Long.parseLong(min) * 60 * 1000L;
            long time = Long.parseLong(startTimeMillis) - offsetMs;
            times.add(formatMillisString(String.valueOf(time)));
        }

        return times;
    }
}
