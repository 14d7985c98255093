/*
 * Supplies the extras for settings results as a new empty Bundle, ignoring both the search context
 * and the result list.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class SettingsExtrasInfo implements IExtrasInfo {
    public SettingsExtrasInfo() {
    }

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList resultList) {
        return new Bundle();
    }
}
