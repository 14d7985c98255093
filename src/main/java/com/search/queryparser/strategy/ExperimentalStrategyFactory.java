/*
 * Maps a strategy name to an ICustomStrategy: "settings" builds a SettingsExperimentalStrategy
 * from both ids, and any other name yields null.
 */
package com.search.queryparser.strategy;

public class ExperimentalStrategyFactory {
    public static ICustomStrategy getStrategy(String strategyName, int customStrategyId, int experimentId) {
        // A null strategyName throws NullPointerException in a string switch.
        switch (strategyName) {
            case "settings": {
                return new SettingsExperimentalStrategy(customStrategyId, experimentId);
            }
            default: {
                return null;
            }
        }
    }
}
