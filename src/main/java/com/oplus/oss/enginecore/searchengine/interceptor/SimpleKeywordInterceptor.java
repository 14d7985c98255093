/*
 * Turns a simple keyword query from the owork caller into the common JSON request. It matches
 * bundles whose searchType is "simpleKeyword" and whose own "callingApp" entry is "owork", with
 * any resource. handleRequest checks keyword and resource, then builds search fields and
 * highlights from searchField, sorters from sortBy and filters from filters. It writes the result
 * back as "request", with version 100 and searchType "keyword". Bad arguments raise
 * IllegalRequestArgumentException with a numeric code, while failures building a single sorter or
 * strategy object are only reported.
 */
package com.oplus.oss.enginecore.searchengine.interceptor;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleKeywordInterceptor extends AbstractRequestInterceptor {
    private static final String QUICK_SEARCH_ARGS_COMMON_RESOURCE = "file";

    /**
     * Only "file" passes the resource check in handleRequest, although matching accepts any
     * resource, so other resources are rejected with code 10 after matching.
     */
    public static final HashSet<String> SUPPORTED_RESOURCES = new HashSet<String>() {
        {
            add(QUICK_SEARCH_ARGS_COMMON_RESOURCE);
        }
    };

    /**
     * Captures the comparison sign and then an optional '=' with digits; for example
     * "lastModified>=100" gives ">" and "=100".
     */
    public static final Pattern LAST_MODIFIED_PATTERN = Pattern.compile("^lastModified([><])(=?[0-9]+)");
    private static final String SESSION_TAG_INTERCEPTOR = "SimpleKeywordInterceptor";

    public SimpleKeywordInterceptor() {
        supportedSearchTypes.add("simpleKeyword");
        supportedCallingApps.add("owork");
        acceptAnyResource = true;
    }

    public static SimpleKeywordInterceptor getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public String resolveCallingApp(Bundle queryArgs, String callingApp) {
        // Ignores the callingApp argument and uses the bundle's own value; if the key is absent
        // this is null, and the app gate then fails.
        return queryArgs.getString("callingApp");
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public void handleRequest(Bundle queryArgs) {
        DmpLog.debug(SESSION_TAG_INTERCEPTOR, "intercept owork simple request!");
        String keyword = queryArgs.getString("keyword");
        if (TextUtils.isEmpty(keyword)) {
            // Code 3 is used for missing arguments, and code 10 for unsupported values further
            // down.
            throw new IllegalRequestArgumentException("keyword in queryArgs is empty,Search canceled!", 3);
        }

        String resource = queryArgs.getString("resource");
        if (resource == null) {
            throw new IllegalRequestArgumentException("query bundle do not contain parameter \"resource\"!", 3);
        } else if (!SUPPORTED_RESOURCES.contains(resource)) {
            throw new IllegalRequestArgumentException("unsupported resource! input resource = " + resource, 10);
        }
        JSONObject request = new JSONObject();
        JSONObject searchStrategy = new JSONObject();
        JSONArray searchFields = new JSONArray();
        JSONArray sortBys = new JSONArray();
        JSONArray filterBys = new JSONArray();

        JSONArray highlights = new JSONArray();

        // These helpers may throw before anything is written, and queryArgs is changed only after
        // the JSON is complete, so a rejected request leaves the bundle untouched.
        addSearchStrategies(queryArgs, searchFields, highlights);
        addSorters(queryArgs, sortBys);
        addFilters(queryArgs, filterBys);

        int pageNumber = queryArgs.getInt("pageNum", 1);
        // With no pageNum or pageSize, the request asks for page 1 with a page size taken from
        // PageCache.getMaxCacheSize().
        int pageSize = queryArgs.getInt("pageSize", PageCache.getMaxCacheSize());

        try {
            searchStrategy.put("fieldRelation", "UnionFieldStrategy");
            searchStrategy.put("searchFields", searchFields);

            request.put("keyword", keyword);
            request.put("index", resource);
            request.put("searchStrategy", searchStrategy);
            request.put("sortBy", sortBys);
            request.put("filterBy", filterBys);
            request.put("highlight", highlights);
            request.put("pageNum", pageNumber);
            request.put("pageSize", pageSize);

            // Replaces the caller's request and sets searchType to "keyword", so running matches
            // again on this bundle fails the "simpleKeyword" gate and the request is not rebuilt.
            queryArgs.putString("request", request.toString());
            queryArgs.putInt("version", 100);
            queryArgs.putString("searchType", "keyword");
        } catch (JSONException e) {
            throw new IllegalRequestArgumentException(
                "generate common request from SimpleKeywordInterceptorfailed due to JSONException,search canceled",
                9);
        }
    }

    /**
     * On a JSONException, the failure is reported and the partly filled object is still added by
     * the caller.
     */
    public final JSONObject buildSorterJson(String sorterName, String field, String type) {
        JSONObject sorterJson = new JSONObject();
        try {
            sorterJson.put("sorter", sorterName);
            sorterJson.put("field", field);
            sorterJson.put("type", type);
        } catch (JSONException e) {
            DmpLog.report(SESSION_TAG_INTERCEPTOR, "generate sorter json failed due to json exception,just skip");
        }
        return sorterJson;
    }

    public final JSONObject buildStrategyJson(String strategy, String searchField, double fieldBoost) {
        JSONObject searchStrategy = new JSONObject();
        try {
            searchStrategy.put("strategy", strategy);
            searchStrategy.put("fieldName", searchField);
            searchStrategy.put("fieldBoost", fieldBoost);
        } catch (JSONException e) {
            DmpLog.report(SESSION_TAG_INTERCEPTOR, "generate strategy json failed due to json exception,just skip");
        }
        return searchStrategy;
    }

    /**
     * filters must be a JSON array string, and its elements are copied as they are. The array is
     * fully parsed before copying, so malformed text is reported and adds nothing; an absent key
     * also adds nothing.
     */
    public final void addFilters(Bundle queryArgs, JSONArray filterBys) {
        String filter = queryArgs.getString("filters");
        if (filter != null) {
            try {
                JSONArray filterArray = new JSONArray(filter);
                int arraySize = filterArray.length();
                for (int i = 0; i < arraySize; i++) {
                    filterBys.put(filterArray.get(i));
                }
            } catch (JSONException e) {
                DmpLog.report(SESSION_TAG_INTERCEPTOR, "parse filter array failed: original filterby = [" + filter + "]");
            }
        }
    }

    public final void addSearchStrategies(Bundle queryArgs, JSONArray searchFields, JSONArray highlights) {
        // 如果上层传了searchField则使用
        String searchField = queryArgs.getString("searchField", "name&namePinyin&content");
        String[] searchFieldItems = searchField.split("&");
        boolean hasName = false;
        boolean hasNamePinyin = false;
        boolean hasContent = false;
        for (String searchFieldItem : searchFieldItems) {
            switch (searchFieldItem) {
                case "name":
                    hasName = true;
                    break;
                case "namePinyin":
                    hasNamePinyin = true;
                    break;
                case "content":
                    hasContent = true;
                    break;
                default:
                    throw new IllegalRequestArgumentException(
                        "unsupported search field : " + searchFieldItem,
                        10);
            }
        }
        // 均为无效字段
        if (!hasName && !hasNamePinyin && !hasContent) {
            throw new IllegalRequestArgumentException(
                "queryArgs has key [searchField],but do not have any supported fields!",
                10
            );
        }

        // 支持文件名与文件名拼音联合搜索
        if (hasNamePinyin) {
            // namePinyin takes precedence, so when both name and namePinyin are given, name is
            // ignored. For the default value this adds the pinyin pair with boosts 1 and 0.5, then
            // the content pair with 0.7 and 0.35, and two highlights.
            searchFields.put(buildStrategyJson("SplitOrTermUsingStopWordExtendsPinyinStrategy", "searchName", 1));
            searchFields.put(buildStrategyJson("FileOrTermWithSynStrategy", "searchName", 0.5));
            highlights.put(QueryRequestJson.createHighlight("filename", "FileHighlighter"));
        } else if (hasName) {
            // 支持文件名称搜索
            searchFields.put(buildStrategyJson("SplitAndUnionSearchStrategy", "searchName", 1));
            searchFields.put(buildStrategyJson("FileOrTermWithSynStrategy", "searchName", 0.5));
            highlights.put(QueryRequestJson.createHighlight("filename", "FileHighlighter"));
        }

        // 支持文件内容搜索
        if (hasContent) {
            searchFields.put(buildStrategyJson("SplitAndUnionSearchStrategy", "searchContent", 0.7));
            searchFields.put(buildStrategyJson("FileOrTermWithSynStrategy", "searchContent", 0.35));
            highlights.put(QueryRequestJson.createHighlightWithExtras("highlight", "FileHighlighter", "10,10"));
        }
    }

    /**
     * Example: "lastModified DESC & relativity ASC" splits into "lastModified DESC " and "
     * relativity ASC". Each item is trimmed and split on whitespace, giving IntBriefSorter on
     * briefTime desc and then BasicScoreSorter on payload asc. Sorters keep the input order.
     */
    public final void addSorters(Bundle queryArgs, JSONArray sortBys) {
        /*
        解析 sortby:"lastModified DESC & relativity DESC"
        只支持按照lastModified、相关性排序
         */
        String sortBy = queryArgs.getString("sortBy");
        if (!TextUtils.isEmpty(sortBy)) {
            String[] sorterItems = sortBy.split("&");
            for (String sorterItemStr : sorterItems) {
                String sorterItemStrTrim = sorterItemStr.trim();
                String[] sorterInfo = sorterItemStrTrim.split("\\s+");
                // do not deal incorrect sorter format
                if (sorterInfo.length != 2) {
                    DmpLog.report(SESSION_TAG_INTERCEPTOR,
                        "sorter param is not 2, the wrong sorter params is + " + Arrays.toString(sorterInfo)
                            + "just skip this sorter!");
                    continue;
                }
                String sorterName;
                String sorterField;
                if (sorterInfo[0].equals("lastModified")) {
                    sorterName = "IntBriefSorter";
                    sorterField = "briefTime";
                } else if (sorterInfo[0].equals("relativity")) {
                    sorterName = "BasicScoreSorter";
                    sorterField = "payload";
                } else {
                    String errMsg = "unsupported sorterName:" + sorterInfo[0];
                    DmpLog.report(SESSION_TAG_INTERCEPTOR, errMsg);
                    throw new IllegalRequestArgumentException(
                        errMsg,
                        10
                    );
                }

                String sorterType;
                if ("DESC".equals(sorterInfo[1])) {
                    sorterType = "desc";
                } else if ("ASC".equals(sorterInfo[1])) {
                    sorterType = "asc";
                } else {
                    String errMsg = "unsupported sorterType:" + sorterInfo[1];
                    DmpLog.report(SESSION_TAG_INTERCEPTOR, errMsg);
                    throw new IllegalRequestArgumentException(
                        errMsg,
                        10
                    );
                }
                sortBys.put(buildSorterJson(sorterName, sorterField, sorterType));
            }
        }
    }

    /**
     * Holder class, so the single instance is created the first time getInstance is called.
     */
    public static class InstanceHolder {
        public static final SimpleKeywordInterceptor INSTANCE = new SimpleKeywordInterceptor();

        public static SimpleKeywordInterceptor getInstance() {
            return INSTANCE;
        }
    }
}
