package com.oplus.oss.server.search.data;

public class CommonBriefSorter2 extends SorterConfig {
    /**
     * Takes the field first and always uses the sorter name "CommonBriefSorter".
     */
    public CommonBriefSorter2(String field) {
        super(field, "CommonBriefSorter");
    }
}
