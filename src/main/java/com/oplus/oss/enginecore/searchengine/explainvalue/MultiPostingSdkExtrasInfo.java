/*
 * Builds the extras Bundle for a search: under "terms" a JSON object that maps each
 * DefaultRecallStrategy's type to an array of its query terms as {word, field} pairs, and under
 * "statistic" the combined result list's extras when its flag is set. Strategies of other classes,
 * and default ones with no terms, add nothing.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPostingSdkExtrasInfo implements IExtrasInfo {
    private static final String TAG = "SdkExtrasInfo";

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList combinedResultList) {
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();
        try {
            List<BaseRecallStrategy> strategies = searchContext.getSyntaxRequest().getRecallStrategies();
            for (BaseRecallStrategy strategy : strategies) {
                if (strategy instanceof DefaultRecallStrategy) {
                    List<QueryTermInfo> terms = ((DefaultRecallStrategy) strategy).getTerms();
                    if (terms != null && !terms.isEmpty()) {
                        JSONArray array = new JSONArray();
                        for (QueryTermInfo term : terms) {
                            JSONObject object1 = new JSONObject();
                            object1.put("word", term.getWord());
                            object1.put("field", term.getField());
                            array.put(object1);
                        }
                        // The key is the strategy type as a string, so a later strategy of the
                        // same type replaces the earlier array.
                        jsonObject.put(String.valueOf(strategy.type), array);
                    } else {
                        DmpLog.debug(TAG, "terms is null");
                    }
                }
            }
        } catch (JSONException e) {
            DmpLog.reportWithThrowable(TAG, "put json object field due to ", e);
        }
        bundle.putString("terms", jsonObject.toString());
        if (combinedResultList.hasExtrasFlag()) {
            bundle.putString("statistic", JsonUtils.toJsonArrayString(combinedResultList.getExtras()));
        }
        return bundle;
    }
}
