/*
 * Wraps the file search cursor and overrides its toCustomHighlightMap hook so only the title and
 * content highlights are kept. Each one is rewritten into a JSON object holding the content and an
 * index array of start/end pairs. The input objects are read with the key names that
 * BaseHighlighter supplies, and every other map key is dropped.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件检索大搜索cursor包装类，负责把文件检索的当前高亮字段映射给oworkAi
 */
public class FileAsyncAdaptedOworkCursor extends FileAsyncCursor {
    private static final String TAG = "FileAsyncAdaptedOworkCursor";
    private static final String ORIGIN_CONTENT_KEY = "highlight";
    private static final String ORIGIN_FILENAME_KEY = "filename";
    private static final String OWORK_DESCRIPTION_CONTENT_KEY = "content";
    private static final String OWORK_DESCRIPTION_POSITION_KEY = "index";
    private static final String OWORK_DESCRIPTION_POSITION_START_KEY = "start";
    private static final String OWORK_DESCRIPTION_POSITION_END_KEY = "end";

    public FileAsyncAdaptedOworkCursor(SearchContext searchContext, CombinedResultList res, String[] columns,
            IExtrasInfo info) {
        super(searchContext, res, columns, info);
    }

    /**
     * Returns null for a null input or for a position list that is empty or odd in length.
     * Example: content "quarterly report" with positions "0 9 10 16" gives content "quarterly
     * report" and index [{start:"0",end:"9"},{start:"10",end:"16"}]; start and end stay strings.
     */
    private JSONObject convertToOworkHighlightDescription(JSONObject originHighlightJsonObject) {
        if (originHighlightJsonObject == null) {
            DmpLog.report(TAG, "origin highlight JSONObject is null!");
            return null;
        }
        JSONObject convertJsonObject = new JSONObject();
        try {
            String originContent = originHighlightJsonObject.getString(BaseHighlighter.getContentKeyName());
            String originPosition = originHighlightJsonObject.getString(BaseHighlighter.getPositionKeyName());
            // Positions are split on single spaces: an empty string yields one empty element and
            // is rejected as odd, while a string of only spaces yields none and is rejected as
            // empty.
            String[] positionList = originPosition.split(" ");
            if ((positionList.length % 2 != 0) || positionList.length == 0) {
                DmpLog.report(TAG, "origin position list size is not even or is 0");
                return null;
            }
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < positionList.length; index += 2) {
                String start = positionList[index];
                String end = positionList[index + 1];
                jsonArray.put(
                    new JSONObject() {
                        {
                            put(OWORK_DESCRIPTION_POSITION_START_KEY, start);
                            put(OWORK_DESCRIPTION_POSITION_END_KEY, end);
                        }
                    });
            }
            convertJsonObject.put(OWORK_DESCRIPTION_CONTENT_KEY, originContent);
            convertJsonObject.put(OWORK_DESCRIPTION_POSITION_KEY, jsonArray);
            return convertJsonObject;
        } catch (JSONException e) {
            DmpLog.report(TAG, "convertToOworkHighlightDescription FAILED due to JSONException;" + e.getMessage());
        }
        return convertJsonObject;
    }

    private Map<String, JSONObject> translateToOworkHighlightMap(Map<String, JSONObject> originHighlightMap) {

        // Capacity 2 fits the two kept keys; a key whose conversion returns null is still put,
        // mapped to null.
        Map<String, JSONObject> oworkHighlightMap = new HashMap<>(2);
        for (String key: originHighlightMap.keySet()) {
            if ("title".equals(key) || "content".equals(key)) {
                oworkHighlightMap.put(key,
                    this.convertToOworkHighlightDescription(originHighlightMap.get(key)));
            }
        }
        return oworkHighlightMap;
    }

    @Override
    public Map<String, JSONObject> toCustomHighlightMap(Map<String, JSONObject> originHighlightMap) {
        return translateToOworkHighlightMap(originHighlightMap);
    }
}
