/*
 * Creates the default extras Bundle, with one string under the statistic key: the result list's
 * extras as a JSON array string when the list exists and has its extras flag set, or an empty
 * string otherwise.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.utils.JsonUtils;

public class DefaultExtrasInfo implements IExtrasInfo{

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList resultList) {
        Bundle bundle = new Bundle();
        String statisticData;
        if (resultList == null || !resultList.hasExtrasFlag()) {
            statisticData = "";
        } else {
            statisticData = JsonUtils.toJsonArrayString(resultList.getExtras());
        }
        bundle.putString(ExplainValueConstant.STATISTIC_FIELD, statisticData);
        return bundle;
    }

}
