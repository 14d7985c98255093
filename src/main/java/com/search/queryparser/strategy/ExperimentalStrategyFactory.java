package com.search.queryparser.strategy;

public class ExperimentalStrategyFactory {
    /**
     * Only "settings" yields a strategy and any other name returns null. A null name throws
     * NullPointerException in the string switch.
     */
    public static ICustomStrategy getStrategy(String strategyName, int runningTimeout, int memCapacity) {
        switch (strategyName) {
            case "settings": {
                return new SettingsExperimentalStrategy(runningTimeout, memCapacity);
            }
            default: {
                return null;
            }
        }
    }
}
