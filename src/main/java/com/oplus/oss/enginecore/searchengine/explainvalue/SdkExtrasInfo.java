/*
 * Builds the extras Bundle returned with an SDK search. It always holds a "terms" entry: a JSON
 * array string of {word, field} objects taken from the first DefaultRecallStrategy in the request
 * that has a non-empty term list. When the combined result list carries extras, they are added as
 * a JSON array string under "statistic".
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// used for sdk print extras information
public class SdkExtrasInfo implements IExtrasInfo {
    private static final String TAG = "SdkExtrasInfo";

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList resultList) {
        Bundle extras = new Bundle();
        List<QueryTermInfo> queryTermInfoList = new ArrayList<>();
        // Strategies of other types are skipped. The break means terms come from only one
        // DefaultRecallStrategy, and later ones are ignored.
        for (BaseRecallStrategy baseRecallStrategy : searchContext.getSyntaxRequest().getRecallStrategies()) {
            if (!(baseRecallStrategy instanceof DefaultRecallStrategy)) {
                continue;
            }
            List<QueryTermInfo> terms = ((DefaultRecallStrategy) baseRecallStrategy).getTerms();
            if (terms != null && !terms.isEmpty()) {
                queryTermInfoList.addAll(terms);
                break;
            }
        }
        JSONArray termsArray = new JSONArray();
        // A JSONException stops adding the remaining terms but keeps those already added. "terms"
        // is still written, as "[]" when no term was found.
        try {
            for (QueryTermInfo queryTermInfo : queryTermInfoList) {
                JSONObject oneTerm = new JSONObject();
                oneTerm.put("word", queryTermInfo.getWord());
                oneTerm.put("field", queryTermInfo.getField());
                termsArray.put(oneTerm);
            }
        } catch (JSONException e) {
            DmpLog.reportWithThrowable(TAG, "put json object field due to ", e);
        }
        extras.putString("terms", termsArray.toString());
        if (resultList.hasExtrasFlag()) {
            extras.putString("statistic", JsonUtils.toJsonArrayString(resultList.getExtras()));
        }
        return extras;
    }
}
