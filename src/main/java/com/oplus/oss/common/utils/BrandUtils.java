/*
 * Resolves the device brand once, when the class is initialized, and stores it in BRAND, which
 * getBrand returns. initBrand tries five system properties in order, then Build.BRAND and
 * Build.MANUFACTURER, and accepts the first value that parseBrand maps to a known brand. If none
 * match, it logs, submits a coded tracking event and uses "OPPO".
 */
package com.oplus.oss.common.utils;

import android.os.Build;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.system.SystemProps;

/**
 * 获取品牌信息
 */
public class BrandUtils {

    /**
     * Computed during static initialization, so initBrand's property reads and any event
     * submission happen the first time the class is touched.
     */
    public static final String BRAND = initBrand();

    public static String getBrand() {
        return BRAND;
    }

    public static String initBrand() {
        String brand = null;

        String[] keys = new String[]{"ro.oplus.image.system_ext.brand", "ro.product.vendor.brand",
                "ro.product.vendor.manufacturer", "ro.product.odm.brand", "ro.product.odm.manufacturer"};
        String[] buildValues = new String[]{Build.BRAND, Build.MANUFACTURER};

        // System properties first, then the values from Build
        for (int i = 0; i < keys.length; i++) {
            String value = SystemProps.getString(keys[i]);

            brand = parseBrand(value);

            if (brand != null) {
                return brand;
            } else {
                DmpLog.error("BrandUtils", "initBrand failed with " + keys[i] + ":" + value);
            }
        }

        for (int i = 0; i < buildValues.length; i++) {
            String value = buildValues[i];

            brand = parseBrand(value);

            if (brand != null) {
                return brand;
            } else {
                DmpLog.error("BrandUtils", "initBrand failed with:" + value);
            }
        }

        DmpLog.error("BrandUtils", "initBrand failed:use oppo as default");
        BuriedModel event = BuriedModel.createCodedEvent(
                201,
                1,
                "initBrand failed:use oppo as default", null, null, null);
        BuriedManager.getInstance().submit(event);

        return "OPPO";
    }

    /**
     * Matching ignores case and returns a fixed spelling, so "oneplus" or "ONEPLUS" becomes
     * "OnePlus"; null and unrecognised values give null, which makes initBrand move on to the next
     * source.
     */
    public static String parseBrand(String brand) {
        if (brand == null) {
            return null;
        }

        DmpLog.info("BrandUtils", "parseBrand:" + brand);

        if (brand.equalsIgnoreCase("OPPO")) {
            return "OPPO";
        } else if (brand.equalsIgnoreCase("OnePlus")) {
            return "OnePlus";
        } else if (brand.equalsIgnoreCase("Realme")) {
            return "Realme";
        }
        DmpLog.error("BrandUtils", "parseBrand error:" + brand);
        return null;
    }
}
