/*
 * Wraps one platform unit-conversion helper, chosen at construction by OS version, and forwards
 * getUnitValue to it.
 */
package com.heytap.addon.util;

import android.content.Context;

import com.color.util.ColorUnitConversionUtils;
import com.heytap.addon.utils.VersionUtils;

public class OplusUnitConversionUtils {

    private ColorUnitConversionUtils colorUnitConversionUtils;
    private com.oplus.util.OplusUnitConversionUtils oplusUnitConversionUtils;
    public OplusUnitConversionUtils(Context context) {
        // Only one of the two fields is set; getUnitValue reads the matching one, relying on the
        // version check giving the same answer each time.
        if (VersionUtils.greaterOrEqualsToR()) {
            oplusUnitConversionUtils = new com.oplus.util.OplusUnitConversionUtils(context);
        } else {
            colorUnitConversionUtils = new ColorUnitConversionUtils(context);
        }
    }

    /**
     * Formatting the byte count is left entirely to the platform helper.
     */
    public String getUnitValue(long bytes) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return oplusUnitConversionUtils.getUnitValue(bytes);
        } else {
            return colorUnitConversionUtils.getUnitValue(bytes);
        }
    }
}
