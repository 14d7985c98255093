/*
 * Wraps one recall-strategy term so that it can stand as an operand in a search expression.
 */
package com.oplus.oss.enginecore.searchengine;

import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;

public class SearchTerm implements Operand {

    public DefaultRecallStrategy.Params.Term term;

    public SearchTerm(DefaultRecallStrategy.Params.Term term) {
        this.term = term;
    }

    public DefaultRecallStrategy.Params.Term getTerm() {
        return term;
    }
}
