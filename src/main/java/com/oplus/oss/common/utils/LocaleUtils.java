/*
 * Reads the system locale and classifies it by language and region; isMainlandChinese and
 * isChineseLocale both delegate to isSimplifiedChineseOrEnglish.
 */
package com.oplus.oss.common.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * 国际化相关行为封装.
 */
public class LocaleUtils {

    /**
     * Gets current locale.
     *
     * @return locale
     */
    public static Locale getLocale() {
        try {
            // Uses the system Resources configuration rather than the app's and takes its first
            // locale; any exception falls back to the JVM default locale.
            Configuration config = Resources.getSystem().getConfiguration();
            return ConfigurationCompat.getLocales(config).get(0);
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    /**
     * Computes the language part of the current locale tag but always returns null.
     *
     * @return null
     */
    public static String getLanguageCode(String supportLans) {
        String code = getLocale().toLanguageTag().split("-")[0];
        return null;
    }

    public static boolean isMainlandChinese() {
        return isSimplifiedChineseOrEnglish();
    }


    public static boolean isChineseLocale() {
        return isSimplifiedChineseOrEnglish();

    }

    public static boolean isChineseOrEnglish() {
        // Matches any zh or en language regardless of country or script.
        return "zh".equalsIgnoreCase(getLocale().getLanguage())
                || "en".equalsIgnoreCase(getLocale().getLanguage());
    }

    /**
     * 判断是否为大陆地区语种方法
     */
    public static boolean isSimplifiedChineseOrEnglish() {
        Locale locale = getLocale();

        //大陆地方
        boolean isMainland = "CHN".equals(locale.getISO3Country());
        //中文语种
        boolean isChinese = "zho".equals(locale.getISO3Language());
        //脚本为中文简体字
        boolean isSimplifiedChinese = "Hans".equals(locale.getScript());
        // Mainland requires country CHN plus either Chinese language or Hans script: zh-Hans-CN
        // gives true, while zh-Hant-TW and zh-HK give false.
        boolean ret = isMainland && (isChinese || isSimplifiedChinese);

        //英文语种
        boolean isEnglish = "eng".equals(locale.getISO3Language());

        //打印地区语种信息
        if (!ret && !isEnglish) {
            DmpLog.report("LocaleUtils", "isSimplifiedChineseOrEnglish: "
                    + ret + "  isMainland: " + isMainland + "  isChinese: " + isChinese
                    + "  isSimplifiedChinese: " + isSimplifiedChinese + "  isEnglish: " + isEnglish);
        }
        // English in any region is accepted, so en-GB returns true even though it is not mainland.
        return ret || isEnglish;
    }
}
