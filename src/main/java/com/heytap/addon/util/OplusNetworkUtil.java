/*
 * Static bridge for network status helpers. Each method checks the OS version on every call and
 * forwards to com.oplus.util.OplusNetworkUtil on R and later, or to ColorNetworkUtil before R,
 * without changing arguments or results. The public int fields are fixed codes set once when the
 * class loads.
 */
package com.heytap.addon.util;

import android.content.Context;

import com.color.util.ColorNetworkUtil;
import com.heytap.addon.utils.VersionUtils;

public class OplusNetworkUtil {
    public static int NETWORK_CONNECT_OK_STR;
    public static int AIRPLANE_MODE_ON_STR;
    public static int MOBILE_AND_WLAN_NETWORK_NOT_CONNECT_STR;
    public static int WLAN_NEED_LOGIN_STR;
    public static int NO_NETWORK_CONNECT_STR;
    static {
        boolean greaterOrEqualsToR = VersionUtils.greaterOrEqualsToR();
        // The codes run from -1 to 3 and are the same on every OS version, because no assignment
        // depends on greaterOrEqualsToR.
        NETWORK_CONNECT_OK_STR = -1;
        AIRPLANE_MODE_ON_STR = 0;
        MOBILE_AND_WLAN_NETWORK_NOT_CONNECT_STR = 1;
        WLAN_NEED_LOGIN_STR = 2;
        NO_NETWORK_CONNECT_STR = 3;
    }

    /**
     * Returns whatever int the chosen platform helper computes for the given result string; this
     * method does not map it onto the constants above.
     */
    public static int getErrorString(Context context, String result) {
        if(VersionUtils.greaterOrEqualsToR()) {
            return com.oplus.util.OplusNetworkUtil.getErrorString(context, result);
        } else {
            return ColorNetworkUtil.getErrorString(context, result);
        }
    }

    public static boolean isMobileDataConnected(Context context) {
        if(VersionUtils.greaterOrEqualsToR()) {
            return com.oplus.util.OplusNetworkUtil.isMobileDataConnected(context);
        } else {
            return ColorNetworkUtil.isMobileDataConnected(context);
        }
    }

    public static boolean isWifiConnected(Context context) {
        if(VersionUtils.greaterOrEqualsToR()) {
            return com.oplus.util.OplusNetworkUtil.isWifiConnected(context);
        } else {
            return ColorNetworkUtil.isWifiConnected(context);
        }
    }

    /**
     * Returns nothing; all of the work happens in the platform helper chosen by version.
     */
    public static void onClickLoginBtn(Context context) {
        if(VersionUtils.greaterOrEqualsToR()) {
            com.oplus.util.OplusNetworkUtil.onClickLoginBtn(context);
        } else {
            ColorNetworkUtil.onClickLoginBtn(context);
        }
    }
}
