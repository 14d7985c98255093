/*
 * Maps a numeric custom strategy id to an ICustomStrategy. Id 1 yields a GalleryCustomStrategy.
 * Ids 2, 201, 202 and 203 each yield a SettingsCustomStrategy built with that id. Any other id is
 * logged as unsupported and returns null, so callers must handle a null result.
 */
package com.search.queryparser.strategy;

import com.search.queryparser.utils.QpLog;

import java.util.HashMap;

public class CustomStrategyFactory {
    private static final String TAG = "CustomStrategyFactory";
    private static final String TEXT_PARSER_CLASS_SUFFIX = "CustomStrategy";
    public static final int GALLERY_CUSTOM_STRATEGY_ID = 1;
    public static final int SETTINGS_CUSTOM_STRATEGY_ID = 2;
    public static final int SETTINGS_COMPREHENSIVE_TAB_ID = 201;
    public static final int SETTINGS_LOCAL_TAB_ID = 202;
    public static final int SETTINGS_COMPREHENSIVE_TAB_PATTERN_EXPERIMENTAL_ID = 203;

    /**
     * Static map consulted before a new instance is built; on a hit, the stored instance is
     * returned.
     */
    private static HashMap<Integer, ICustomStrategy> customStrategyHashMap = new HashMap<>();

    /**
     * Synchronized on the class, so concurrent lookups run one at a time.
     */
    public static synchronized ICustomStrategy getCustomStrategy(int customStrategyId){
        if(customStrategyHashMap.containsKey(customStrategyId)){
            return customStrategyHashMap.get(customStrategyId);
        }

        ICustomStrategy customStrategy;
        switch (customStrategyId) {
            case GALLERY_CUSTOM_STRATEGY_ID:
                customStrategy = new GalleryCustomStrategy();
                break;
            case SETTINGS_CUSTOM_STRATEGY_ID:
            case SETTINGS_COMPREHENSIVE_TAB_ID:
            case SETTINGS_LOCAL_TAB_ID:
            case SETTINGS_COMPREHENSIVE_TAB_PATTERN_EXPERIMENTAL_ID:
                // The requested id is passed to the constructor, so for example 202 builds an
                // instance that receives 202.
                customStrategy = new SettingsCustomStrategy(customStrategyId);
                break;
            default:
                QpLog.e(TAG, String.format("customStrategyID=[%d] is not supported!", customStrategyId));
                return null;
        }
        return customStrategy;
    }
}
