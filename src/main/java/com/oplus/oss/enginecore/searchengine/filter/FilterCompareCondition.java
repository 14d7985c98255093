/*
 * Names the comparisons that a brief filter can apply, and maps the JSON condition names onto
 * them.
 */
package com.oplus.oss.enginecore.searchengine.filter;

public enum FilterCompareCondition {
    GREATER_THAN, LESS_THAN, EQUAL, NOT_EQUAL, IN_RANGE, NOT_IN_RANGE;

    public static FilterCompareCondition getCondition(String name) {
        // Names are case-sensitive, and unknown names give null, which the factory treats as a
        // filter to skip. A null name throws NullPointerException from the string switch.
        switch (name) {
            case "Equal":
                return EQUAL;
            case "NotEqual":
                return NOT_EQUAL;
            case "LessThan":
                return LESS_THAN;
            case "GreaterThan":
                return GREATER_THAN;
            case "InRange":
                return IN_RANGE;
            case "NotInRange":
                return NOT_IN_RANGE;
            default:
                return null;
        }
    }

    /**
     * @return 是否是由单值指定的条件，如Equal GreaterThan
     */
    public static boolean isSingleParamCondition(FilterCompareCondition condition) {
        // Any condition other than the two range conditions, null included, counts as
        // single-valued.
        return condition != IN_RANGE && condition != NOT_IN_RANGE;
    }
}
