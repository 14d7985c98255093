/*
 * Reports one statistic, the document count of an index, read from DatabaseManager when results
 * are requested instead of being built up per document. The index name becomes a resource ID once
 * in the constructor, and each getStatistics call queries the count again and overwrites the
 * single entry of the returned map.
 */
package com.oplus.oss.enginecore.searchengine.statistics;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocCountStatistic implements IStatistics {
    private static final String TAG = "DocCountStatistic";
    private static final String DOC_COUNT = "dbDocCount";

    private int mIndexID;
    private boolean mUseBeforeFilter;
    private Map<String, JSONObject> mStatistic = new HashMap<>();

    public DocCountStatistic(String index, boolean useBeforeFilter) {
        mIndexID = ConfigManager.getInstance().getResourceId(index);
        mUseBeforeFilter = useBeforeFilter;
    }

    @Override
    public void process(CombineDocInfo docInfo) {
        // 不需要逐个doc处理
    }

    @Override
    public boolean useBeforeFilter() {
        return mUseBeforeFilter;
    }

    @Override
    public Map<String, JSONObject> getStatistics() {
        // Queried on every call, so the value reflects the database at result time, not at recall
        // time.
        int maxDocIdWithoutDelete = DatabaseManager.getInstance().getCountExcluding(mIndexID, true);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(DOC_COUNT, maxDocIdWithoutDelete);
        } catch (JSONException e) {
            DmpLog.error(TAG, "getStatistics error: " + e.getMessage());
        }

        // Even if the put above failed, the object is still stored under the same key.
        mStatistic.put(DOC_COUNT, jsonObject);
        return mStatistic;
    }
}
