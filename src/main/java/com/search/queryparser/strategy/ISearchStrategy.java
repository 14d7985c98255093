/*
 * Contract for per-field strategies: tokenize into a TermList, generateExpression from an offset,
 * doStrategy combining the two, and getFieldName.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.textparser.TermList;

/**
 * 表述:基础的搜索策略
 * */

public interface ISearchStrategy {

    /**
     * An interface field is implicitly public static final, so this is always null. An
     * implementing class's own filedName field hides it.
     */
    String filedName = null;

    public TermList doStrategy(String keyword, Bundle bundle);

    public TermList tokenize(String keyword, Bundle bundle);

    public String generateExpression(TermList termList, int offset);

    public String getFieldName();
}
