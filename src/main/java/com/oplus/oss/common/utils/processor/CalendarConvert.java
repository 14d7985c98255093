/*
 * Picks the description text for a calendar entry: o[1] when it is non-empty, otherwise o[0].
 */
package com.oplus.oss.common.utils.processor;

import android.text.TextUtils;

/**
 * create Calendar Desc
 */
public class CalendarConvert {

    public static Object createCalendarDesc(Object... o) {
        String calendarDesc = (String) o[0];
        String description = (String) o[1];
        if (TextUtils.isEmpty(description)) {
            return new Object[]{calendarDesc};
        }
        return new Object[]{description};
    }
}
