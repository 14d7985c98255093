/*
 * Looks up a two-letter region code from system properties and returns it upper-cased, or an empty
 * string when none is set.
 */
package com.search.queryparser.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.oplus.wrapper.os.SystemProperties;

public class CountryCodeUtil {
    /**
     * The first property is tried before the second, and a value is used only when it has exactly
     * two characters. For example, "cn" from the first gives "CN", a three-character value there
     * falls through to the second, and "" results if neither qualifies.
     */
    public static String getCountryCode(Context context) {
        String countryCode = SystemProperties.get("sys.region.switch.first", "");
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toUpperCase();
        }
        countryCode = SystemProperties.get("persist.sys.oplus.region", "");
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toUpperCase();
        }
        return "";
    }

    private String getLanguageCode() {
        String languageCode;
        LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        if (locales.get(0) != null) {
            languageCode = locales.get(0).getLanguage().toString();
            if (languageCode != null && languageCode.length() == 2) {
                return languageCode.toLowerCase();
            }
        }
        return "";
    }
}
