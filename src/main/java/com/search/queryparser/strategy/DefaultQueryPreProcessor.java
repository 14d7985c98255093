/*
 * Inspects a raw query against a query dictionary chosen by index. It first asks whether the query
 * is blacklisted, then runs the pattern matcher. It returns a PreProcessedQuery that carries both
 * flags, plus the rewritten query when the matcher changed it.
 */
package com.search.queryparser.strategy;

import com.search.dict.DictManager;
import com.search.dict.IQueryDict;
import com.search.queryparser.base.PreProcessedQuery;
import com.search.queryparser.utils.QpLog;

public class DefaultQueryPreProcessor implements IQueryPreProcessor {
    private static final String TAG = "DefaultQueryPreProcessor";
    private final String mIndex;
    private final IQueryDict mQueryProcessImpl;
    private boolean mIsUseLastPattern = false;

    public DefaultQueryPreProcessor(String index) {
        mIndex = index;
        // The dictionary comes from the DictManager singleton keyed by index. If it is null,
        // handleQuery returns the query without consulting any dictionary.
        IQueryDict dict = DictManager.getInstance().getDict(index);
        mQueryProcessImpl = dict;
    }

    public DefaultQueryPreProcessor(String index, boolean isUseLastPattern) {
        mIndex = index;
        IQueryDict dict = DictManager.getInstance().getDict(index);
        mQueryProcessImpl = dict;
        mIsUseLastPattern = isUseLastPattern;
    }

    /**
     * Uses the given dictionary directly and leaves mIsUseLastPattern false.
     */
    public DefaultQueryPreProcessor(String index, IQueryDict queryProcessImpl) {
        mIndex = index;
        mQueryProcessImpl = queryProcessImpl;
    }

    @Override
    public PreProcessedQuery handleQuery(String query) {
        // A null dictionary or a null query yields a PreProcessedQuery built from the query alone,
        // with neither flag set through the builder calls.
        if (mQueryProcessImpl == null || query == null) {
            return new PreProcessedQuery(query);
        }
        QpLog.d(TAG, "start handleQuery,query = [" + query + "]");
        //0. 查询query是否在黑名单
        boolean isInBlacklist = mQueryProcessImpl.isInBlackList(query);
        //1. 查询query是否在patternMatch
        String patternMatchedQuery = mQueryProcessImpl.patternMatcher(query, mIsUseLastPattern);
        // A match counts only when the matcher returns a non-null string that differs from the
        // input. For example, "abc" returned for "abc" is not a match, and null is not a match
        // either.
        boolean isPatternMatched = patternMatchedQuery != null && !patternMatchedQuery.equals(query);
        PreProcessedQuery preProcessedQuery = new PreProcessedQuery(query).withInBlackList(isInBlacklist)
                .withHitPatternMatcher(isPatternMatched);
        if (isPatternMatched) preProcessedQuery.setPatternMatchedQuery(patternMatchedQuery);
        return preProcessedQuery;
    }
}
