/*
 * Holds the two sort type strings that the payload sorters accept.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

public final class SorterConstant {
    private SorterConstant() {
    }

    public static final String ASC_SORT_TYPE = "asc";
    public static final String DESC_SORT_TYPE = "desc";
}
