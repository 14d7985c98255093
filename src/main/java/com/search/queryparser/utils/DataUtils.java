/*
 * Gathers shared constants for strategies, commands, bundle keys, index names and calling
 * packages, plus static helpers that check lists, pull a TermList out of a Bundle and write a
 * match type, boost or field onto every term of a TermList. The apply helpers change the given
 * list in place and return nothing, so callers see the changes through their own reference.
 * callingPkgToIndex maps a calling package to the index it searches.
 */
package com.search.queryparser.utils;

import android.os.Bundle;

import com.search.queryparser.textparser.TermList;

import java.util.Arrays;
import java.util.List;

public class DataUtils {
    private static final int TEXT_MAX_LEN = 200;

    private static final List<String> ESCAPE_CHARACTERS = Arrays.asList("\n", "\r", "\t", "\\", "'", "\"", "\0");
    private static final List<String> DELIMITERS = Arrays.asList("\n", "\r", "\t", " ");
    public static final String DEFAULT_SYN_TEXTPARSER = "DefaultSyn";
    /**
     * Match type that applyMatchType writes when it is passed null.
     */
    public static final String DEFAULT_MATCH_TYPE = "precise";

    public static final String METHOD_CUSTOM = "custom";
    public static final String STRATEGY = "strategy";
    public static final String LANGUAGE = "language";
    public static final String TAG = "StrategyManager";

    public static final String PINYIN = "PinYin";

    public static final String KEYWORD = "keyword";

    public static final String COMMAND_BASIC = "COMMAND_BASIC";
    public static final String COMMAND_COMMON_SEARCH = "COMMAND_COMMON_SEARCH";
    public static final String COMMAND_NOSTOP_INDEX = "COMMAND_NOSTOP_INDEX";
    public static final String COMMAND_SETTING_INDEX = "COMMAND_SETTING_INDEX";
    public static final String COMMAND_SETTING_QUERY = "COMMAND_SETTING_QUERY";
    public static final String COMMAND_ALBUM_INDEX = "COMMAND_ALBUM_INDEX";
    public static final String COMMAND_ALBUM_QUERY = "COMMAND_ALBUM_QUERY";
    public static final String COMMAND_RECORDER_INDEX = "COMMAND_RECORDER_INDEX";
    public static final String COMMAND_RECORDER_QUERY = "COMMAND_RECORDER_QUERY";
    public static final String COMMAND_SELF_ALBUM_QUERY = "COMMAND_SELF_ALBUM_QUERY";
    public static final String COMMAND_FILE_SYN_QUERY = "COMMAND_FILE_SYN_QUERY";
    public static final String COMMAND = "command";
    public static final String SEARCH_STRATEGY = "searchStrategy";

    public static final String BUNDLE_KEY_HIGHLIGHT = "highlight";
    public static final String BUNDLE_KEY_CUSTOM_TIME_EXTRACT = "custom_time_extract";
    public static final String BUNDLE_KEY_INDEX_NAME = "index_name";
    public static final String BUNDLE_KEY_CALLING_PACKAGE = "callingPackage";
    public static final String IS_IN_BLACK_LIST_KEY = "isInBlackList";
    public static final String TIME_MILLS_KEY = "timeWithLong";
    /**
     * Boost that applyBoost writes when it is passed 0.
     */
    public static final double DEFAULT_FIELD_BOOST = 1.0;
    public static final double DEFAULT_TERM_WEIGHT = 6.9;
    public static final String INDEX_AUTHORITY = "com.search.queryparser.index";

    public static final String CUSTOM_STRATEGY_ID = "customStrategyID";
    public static final String SEARCH_FIELDS = "searchFields";
    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_BOOST = "fieldBoost";
    public static final String FIELD_RELATION = "fieldRelation";
    public static final String GALLERY_STRATEGY_NAME = "GalleryCustomStrategy";
    public static final String NEED_NER = "needNerInfos";
    public static final String NEED_NORMALIZE = "needNormalize";
    public static final String FULL_QUERY = "all";
    public static final String FULLSEARCH_FIELD = "fullsearch";
    public static final int GALLERY_STRATEGY_ID = 1;
    public static final String GALLERY_INDEX = "gallery";
    public static final String SETTINGS_INDEX = "settings";
    public static final String OFFSET = "offset";
    public static final int CUSTOM_TIME_CANCEL_YEAR_TIME_LIMIT = 1001;
    public static final int CUSTOM_TIME_CANCEL_YEAR_AND_MONTH_TIME_LIMIT = 1002;
    public static final String INDEX_NAME_GALLERY = "gallery";
    public static final String INDEX_NAME_RECORDER = "recorder";
    public static final String PKG_NAME_QUERY_PASER = "com.dmp.querypaser";
    public static final String PKG_NAME_GLOBAL_SEARCH = "com.heytap.quicksearchbox";
    public static final String PKG_NAME_OPPO_GALLERY = "com.coloros.gallery3d";
    public static final String PKG_NAME_ONEPLUS_GALLERY = "com.oneplus.gallery";
    public static final String PKG_NAME_DMP_DEMO = "com.neutron.dmp.demo";
    public static final String PKG_NAME_LAUNCHER = "com.android.launcher";
    public static final String PKG_NAME_AI_MEMORY = "com.oplus.aimemory";


    /**
     * Checks whether the given list is either null or empty.
     *
     * @param list the target list
     * @return {@code true} means that the given list is null or empty,
     * {@code false} means Not.
     */
    public static boolean isListNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * parse the Bundle to TermList.
     *
     * @param bundle - the bundle object needs to parse.
     * @return - a TermList
     */
    public static TermList parseBundleToList(Bundle bundle) {
        // Reads the "termList" entry. A missing key gives null, an entry of another type fails the
        // cast with ClassCastException, and a null bundle throws NullPointerException.
        return (TermList) bundle.getSerializable("termList");
    }

    /**
     * Applies matchType to every TermInfo in the list,
     * falling back to DEFAULT_MATCH_TYPE when matchType is null.
     *
     * @param tl        - TermList the termList.
     * @param matchType - String
     */
    public static void applyMatchType(TermList tl, String matchType) {
        // Every term receives the same value. Null is replaced by DEFAULT_MATCH_TYPE, but an empty
        // string is written as is. An empty TermList is left unchanged, and a null tl or a null
        // term list throws NullPointerException.
        List<TermList.TermInfo> terms = tl.getTerms();
        for (TermList.TermInfo term : terms) {
            if (matchType == null) {
                term.setMatchType(DEFAULT_MATCH_TYPE);
            } else {
                term.setMatchType(matchType);
            }
        }
    }

    /**
     * Applies boost to every TermInfo in the list,
     * falling back to DEFAULT_FIELD_BOOST when boost is 0.
     *
     * @param tl    - TermList the termList.
     * @param boost - double .
     */
    public static void applyBoost(TermList tl, double boost) {
        // The check is exact equality with 0. So applyBoost(tl, 0) gives each term 1.0, while 2.5,
        // a negative boost or a tiny value such as 1e-9 is written unchanged.
        List<TermList.TermInfo> terms = tl.getTerms();
        for (TermList.TermInfo term : terms) {
            if (boost == 0) {
                term.setBoost(DataUtils.DEFAULT_FIELD_BOOST);
            } else {
                term.setBoost(boost);
            }
        }
    }

    /**
     * Applies field.
     *
     * @param tl    - TermList the termList.
     * @param field - String.
     */
    public static void applyField(TermList tl, String field) {
        List<TermList.TermInfo> terms = tl.getTerms();
        for (TermList.TermInfo term : terms) {
            // There is no fallback here: a null field is written onto every term as given.
            term.setField(field);
        }
    }

    public static String callingPkgToIndex(String callingPkg) {
        // Null or empty input returns "" before the switch, which matters because switching on a
        // null String throws NullPointerException.
        if (callingPkg == null || callingPkg.isEmpty()) {
            return "";
        }
        String indexName;

        switch (callingPkg) {
            // The three package constants listed here share the gallery index. Any other package,
            // including the other package constants in this class, yields an empty string.
            case PKG_NAME_ONEPLUS_GALLERY:
            case PKG_NAME_DMP_DEMO:
            case PKG_NAME_OPPO_GALLERY:
                indexName = GALLERY_INDEX;
                break;
            default:
                indexName = "";
                break;
        }

        return indexName;
    }
}
