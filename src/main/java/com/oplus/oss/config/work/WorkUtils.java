/*
 * Decides, per data classify, which work types need caching, using fixed string tables.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;

public class WorkUtils {

    /**
     * An unlisted pairing returns false, for example "recorder" with "onChangeWork". classify must
     * be non-null, because switching on a null String throws NullPointerException, while a null
     * type simply matches nothing.
     */
    public static boolean isNeedCache(String type, String classify) {
        return switch (classify) {
            case "localApp" ->
                    TextUtils.equals("addWork", type)
                            || TextUtils.equals("updateWork", type)
                            || TextUtils.equals("onReceiveWork", type)
                            || TextUtils.equals("onChangeWork", type);
            case "gallery" ->
                    TextUtils.equals("addWork", type)
                            || TextUtils.equals("updateWork", type)
                            || TextUtils.equals("onReceiveWork", type);
            case "file",
                    "calendar",
                    "calendarTodo" ->
                    TextUtils.equals("addWork", type)
                            || TextUtils.equals("updateWork", type)
                            || TextUtils.equals("onChangeWork", type);
            case "recorder" ->
                    TextUtils.equals("addWork", type)
                            || TextUtils.equals("updateWork", type);
            default -> false;
        };
    }

}
