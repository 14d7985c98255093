/*
 * Names a CommonBriefSorter on one field, with the default descending order.
 */
package com.oplus.oss.server.search.data;

public class CommonBriefSorter extends SorterConfig {
    public CommonBriefSorter(String field) {
        super(field, "CommonBriefSorter");
    }
}
