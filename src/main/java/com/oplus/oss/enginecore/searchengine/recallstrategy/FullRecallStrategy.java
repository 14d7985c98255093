/*
 * Recalls every document ID that DatabaseManager returns for the request's index with the flag set
 * to true. The IDs are returned unscored and in the order the database gives them.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import androidx.annotation.Keep;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

@Keep
public class FullRecallStrategy extends BaseRecallStrategy {
    private static final String TAG = "FullRecallStrategy";

    @Override
    public ResultList recall(SearchContext searchContext) {
        DmpLog.info(TAG, "Start recall!");
        int indexID = searchContext.getSyntaxRequest().getIndexID();
        int[] ids = DatabaseManager.getInstance().getIdsByFlag(indexID, true);
        // A null ID array is replaced with an empty one, so the result then has length 0.
        if (ids == null) {
            ids = new int[0];
        }
        return ResultList.createFromRaw(ids.length, ids);
    }
}
