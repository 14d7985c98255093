/*
 * Builds the extras Bundle for recorder searches. It holds the result statistics (or "" when there
 * are none), the requested page number, a document count from DatabaseManager, and a code that is
 * 1 when the index was last queried more than seven days ago.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SearchQueryPrefs;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

public class RecorderExtrasInfo implements IExtrasInfo {
    private static final String CODE = "code";
    private static final String DOC_COUNT = "docCount";
    private static final String PAGE_NUM = "pageNum";
    private static final String TAG = "RecorderExtrasInfo";

    /**
     * 604800000 ms is 7 * 24 * 3600 * 1000, i.e. seven days. A negative interval, where the stored
     * query time is in the future, also gives 1.
     */
    private int checkIsMoreThan7Days(SearchContext searchContext) {
        String indexName = searchContext.getSyntaxRequest().getIndex();
        long interval = System.currentTimeMillis() - SearchQueryPrefs.getLastSearchQueryTime(indexName);
        if (interval > 604800000L || interval < 0) {
            DmpLog.report(TAG, "the time interval since last query " + indexName + "is more than: 604800000(ms)");
            return 1;
        }
        return 0;
    }

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList combinedResultList) {
        Bundle bundle = new Bundle();
        String statistic = "";
        // Unlike the other extras builder, this one tolerates a null result list.
        if (combinedResultList != null && combinedResultList.hasExtrasFlag()) {
            statistic = JsonUtils.toJsonArrayString(combinedResultList.getExtras());
        }
        int docCount = DatabaseManager.getInstance().getCountExcluding(searchContext.getSyntaxRequest().getIndexID(), true);
        bundle.putString("statistic", statistic);
        bundle.putInt(PAGE_NUM, searchContext.getSyntaxRequest().getPageNum());
        bundle.putInt(DOC_COUNT, docCount);
        bundle.putInt("code", checkIsMoreThan7Days(searchContext));
        return bundle;
    }
}
