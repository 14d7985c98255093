package com.search.dict;

/**
 * interface of query dict
 */
public interface IQueryDict {

    /**
     * determines whether query is in Black List
     * @param query string of query
     * @return true while in, false while not
     */
    boolean isInBlackList(String query);

    /**
     * pattern matcher of query
     * match the first pattern in group, and return the different group string
     * with different pattern in the dict
     * the matcher will not do recursion one by one
     * @param query query of which want to do pattern match
     * @return the match string or the origin string if not match
     */
    String patternMatcher(String query);

    /**
     * pattern matcher of query
     * match the first pattern in group, and return the different group string
     * with different pattern in the dict
     * the matcher will not do recursion one by one
     * @param query query of which want to do pattern match
     * @param isLast if the pattern is last resort
     * @return the match string or the origin string if not match
     */
    String patternMatcher(String query, boolean isLast);
}
