/*
 * Keeps a document when the time decoded from its payload for some DefaultRecallStrategy type
 * falls inside that strategy's time filter, and drops it otherwise. The strategy list is captured
 * from the request context at construction, and filter looks strategies up in it by the document's
 * field types, reading each one's TimeRangeList.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.util.SparseArray;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.utils.PayloadUtils;
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues;
import com.search.queryparser.utils.TimeRangeList;

import java.util.List;

public class TimeRangeFilter implements IFilter {
    private static final String TAG = "TimeRangeFilter";
    private final SparseArray<TimeRangeList> mTimeRangeList;
    private final List<BaseRecallStrategy> mRecallStrategies;

    public TimeRangeFilter(String fieldName, String value) {
        mTimeRangeList = new SparseArray<>();
        // Captured once; the document's types are used as indexes into this list.
        mRecallStrategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();

        for (BaseRecallStrategy bs : mRecallStrategies) {
            if (bs instanceof DefaultRecallStrategy) {
                TimeRangeList timeRangeList = ((DefaultRecallStrategy) bs).getTimeFilter();
                mTimeRangeList.put(bs.type, timeRangeList);
            }
        }
    }

    @Override
    public boolean filter(CombineDocInfo combineDocInfo) {
        List<Short> fieldList = combineDocInfo.getFieldTypes();

        for (short type : fieldList) {
            // The payload is read and decoded for every type, before the strategy kind is checked.
            long payloadData = combineDocInfo.getLongOf(type);

            long timeData = PayloadUtils.parsePayload(payloadData);
            BaseRecallStrategy recallStrategy = mRecallStrategies.get(type);
            if (recallStrategy instanceof DefaultRecallStrategy) {
                // The time filter is read from the strategy on each call.
                TimeRangeList timeRangeList = ((DefaultRecallStrategy) recallStrategy).getTimeFilter();
                if (FallbackValues.isInTimeRange(timeData, timeRangeList)) {
                    return false;
                }
            }
        }
        // Also reached when the document has no default strategy types, so such documents are
        // dropped.
        return true;
    }
}
