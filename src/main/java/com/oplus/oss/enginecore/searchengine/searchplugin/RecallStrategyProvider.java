/*
 * Contract for supplying the list of recall strategies to run for a given search context.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;

import java.util.List;

public interface RecallStrategyProvider {
    List<BaseRecallStrategy> provideStrategies(SearchContext context) ;
}
