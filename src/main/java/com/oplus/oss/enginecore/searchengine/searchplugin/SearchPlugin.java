/*
 * Contract for search plugins: search returns the paged combined result, and getRecallStrategies
 * exposes the strategies the search runs.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;

import java.util.List;

public interface SearchPlugin {
    CombinedResultList search() throws Exception ;
    List<BaseRecallStrategy> getRecallStrategies() ;
}
