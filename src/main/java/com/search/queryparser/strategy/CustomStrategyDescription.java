/*
 * Serializable value holder pairing a custom strategy id with an experimental id, with getters and
 * setters for each.
 */
package com.search.queryparser.strategy;

import java.io.Serializable;

public class CustomStrategyDescription implements Serializable {
    private int realUsedExperimentalId;
    private int realUsedCustomStrategyId;

    /**
     * The custom strategy id is the first parameter and the experimental id the second, which is
     * the reverse of the field declaration order.
     */
    public CustomStrategyDescription(int realUsedCustomStrategyId,int realUsedExperimentalId){
        this.realUsedExperimentalId = realUsedExperimentalId;
        this.realUsedCustomStrategyId = realUsedCustomStrategyId;
    }

    public int getRealUsedCustomStrategyId() {
        return realUsedCustomStrategyId;
    }

    public int getRealUsedExperimentalId() {
        return realUsedExperimentalId;
    }

    public void setRealUsedCustomStrategyId(int realUsedCustomStrategyId) {
        this.realUsedCustomStrategyId = realUsedCustomStrategyId;
    }

    public void setRealUsedExperimentalId(int realUsedExperimentalId) {
        this.realUsedExperimentalId = realUsedExperimentalId;
    }
}
