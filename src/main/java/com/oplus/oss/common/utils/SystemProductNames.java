/*
 * Reads two system properties once each and caches them in static fields; getProjectName prefers
 * ro.boot.prjname and falls back to the part of ro.oplus.version.my_product before the first dot.
 */
package com.oplus.oss.common.utils;

import android.text.TextUtils;

import com.oplus.oss.common.system.SystemProps;

public class SystemProductNames {


    /*
     * Part of ro.oplus.version.my_product before the first dot.
     */
    public static String productPrefix;

    /*
     * Cached value of ro.oplus.version.my_product.
     */
    public static String myProduct;

    /*
     * Cached value of ro.boot.prjname.
     */
    public static String prjName;


    public static String getProductPrefix() {
        if (productPrefix == null) {
            String my_product = getMyProductProperty();
            // An empty property returns "" without caching a prefix, so the cached empty myProduct
            // is checked again on each call.
            if (TextUtils.isEmpty(my_product)) {
                return "";
            }
            String[] strs = my_product.split("\\.");
            // For "abc.def" the prefix is "abc", and a value without a dot is kept whole; "..."
            // splits to an empty array, so the whole value is used.
            productPrefix = strs.length > 0 ? strs[0] : my_product;
        }
        return productPrefix;
    }

    public static String getMyProductProperty() {
        if (myProduct == null) {
            myProduct = SystemProps.getStringWithDefault("ro.oplus.version.my_product", "");
        }
        return myProduct;
    }


    public static String getProjectName() {
        String prjname = getPrjNameProperty();
        if (prjname.isEmpty()) {
            return getProductPrefix();
        }
        return prjname;
    }

    public static String getPrjNameProperty() {
        if (prjName == null) {
            prjName = SystemProps.getStringWithDefault("ro.boot.prjname", "");
        }
        return prjName;
    }


}
