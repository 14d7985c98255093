/*
 * Contract for a recall step: given a search context, it returns the matching result list.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import org.json.JSONException;

public interface Recaller {
    ResultList recall(SearchContext searchContext) throws JSONException;
}
