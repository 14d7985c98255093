/*
 * Value builders for settings search entries. Each takes positional varargs and returns an
 * Object[] of output values. One adds extra keywords from chunk config, looked up by the
 * "parentTitle,title" pair and then by key reference. Another turns a ";"-separated breadcrumb
 * into a " > " path, or gets one from DataCollectorManager. The search variant also adds the
 * pinyin forms of the breadcrumb; the export variant returns the breadcrumb alone.
 */
package com.oplus.oss.common.utils.processor;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.settings.datacollector.DataCollectorManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.chunk.ChunkExtConfig;
import com.oplus.oss.config.chunk.SettingsExt;
import com.search.queryparser.QueryParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * @description add extra search data
 */
public class SettingsConvert {
    /**
     * One slot each for the breadcrumb, its first letters, its pinyin and the first-letter
     * positions.
     */
    private static final int BREAD_CRUMB_NUM = 4;

    /**
     * objects[0..3] are the parent title, title, key reference and original keywords; null becomes
     * "" and any non-String throws ClassCastException.
     */
    public static Object complement(Object... objects) {
        String parentTitle = objects[0] == null ? "" :
                (String) objects[0];
        String title = objects[1] == null ? "" :
                (String) objects[1];
        String keyReference = objects[2] == null ? "" :
                (String) objects[2];
        String originDataKeywordsValue = objects[3] == null ? "" :
                (String) objects[3];

        // The title pair is tried first, and the key reference only when that finds nothing. For
        // example, "Display" and "Brightness" look up "Display,Brightness".
        String key = parentTitle + "," + title;
        Map<String, SettingsExt> settingsExtByTitle = ChunkExtConfig.INSTANCE.getSettingsExtByTitle();
        Map<String, SettingsExt> settingsExtByKeyRef = ChunkExtConfig.INSTANCE.getSettingsExtByKeyRef();
        SettingsExt settingsExt = settingsExtByTitle.get(key);
        if (settingsExt == null) {
            settingsExt = settingsExtByKeyRef.get(keyReference);
        }

        if (settingsExt != null) {
            String dataKeywordsExt = settingsExt.getDataKeywordsExt();
            if (!TextUtils.isEmpty(dataKeywordsExt)) {
                // Extra keywords are appended with a comma unless they equal the original; an empty
                // original is replaced by them.
                // Example: "screen" plus "display" gives "screen,display".
                if (!dataKeywordsExt.equals(originDataKeywordsValue)) {
                    DmpLog.debug("SettingsConvert", "ext value = " + dataKeywordsExt);
                    return new Object[] { TextUtils.isEmpty(originDataKeywordsValue) ? dataKeywordsExt
                            : originDataKeywordsValue + "," + dataKeywordsExt };
                }
            }
        }
        // With no matching config, an empty extension, or an extension equal to the original, the
        // original keywords come back unchanged.
        return new Object[] { originDataKeywordsValue };
    }

    public static Object createPayload(Object... objects) {
        // Ignores its arguments and always yields the single value 1L.
        return new Object[] { 1L };
    }

    /**
     * objects[0] is the raw breadcrumb and objects[1] the language for the fallback lookup. The
     * result always has four slots, and all are null when no breadcrumb can be found.
     */
    public static Object createBreadCrumbs(Object... objects) {
        Object[] ret = new Object[BREAD_CRUMB_NUM];
        String breadCrumb = null;
        String oriBreadCrumbNo = (String) objects[0];
        if (!TextUtils.isEmpty(oriBreadCrumbNo)) {
            String[] split = oriBreadCrumbNo.split(";");
            // At least two segments are needed. "A;B" becomes "A > B", while "A" alone, or "A;"
            // (split drops trailing empty parts), falls back to DataCollectorManager.
            if (split.length > 1) {
                breadCrumb = oriBreadCrumbNo.replace(";", " > ");
            }
        }

        if (breadCrumb == null) {
            breadCrumb = getBreadCrumbsFromDataCollectorManager(objects);
            if (breadCrumb == null) {
                return ret;
            }
        }

        ret[0] = breadCrumb;
        BaseBundle bundle = QueryParser.strToPinyin(breadCrumb);
        // If pinyin conversion yields nothing, only the breadcrumb slot is filled.
        if (bundle == null) {
            return new Object[] { breadCrumb, null, null, null };
        }
        // Only the first bundle in "List" is read, so an empty list would throw here.
        ArrayList<Bundle> list = (ArrayList<Bundle>) bundle.get("List");
        ret[1] = list.get(0).getString("FirstLetters");
        ret[2] = list.get(0).getString("Pinyin");
        ret[3] = list.get(0).getString("FirstLetterPos");
        return ret;
    }

    /**
     * Same breadcrumb rule as createBreadCrumbs but with a single slot and no pinyin. A failed
     * fallback gives {null}.
     */
    public static Object createBreadCrumbsForExport(Object... objects) {
        Object ret;
        String breadCrumb = null;
        String oriBreadCrumbNo = (String) objects[0];
        if (!TextUtils.isEmpty(oriBreadCrumbNo)) {
            String[] split = oriBreadCrumbNo.split(";");
            if (split.length > 1) {
                breadCrumb = oriBreadCrumbNo.replace(";", " > ");
            }
        }
        if (breadCrumb != null) {
            ret = new Object[] { breadCrumb };
        } else {
            String bc = getBreadCrumbsFromDataCollectorManager(objects);
            ret = new Object[] { bc };
        }
        return ret;
    }

    private static String getBreadCrumbsFromDataCollectorManager(Object... objects) {
        // objects[0], the same value used as the raw breadcrumb, serves as the lookup key.
        String primaryKey = (String) objects[0];
        String language = (String) objects[1];
        return DataCollectorManager.getInstance().getBreadCrumbs(primaryKey, language);
    }
}
