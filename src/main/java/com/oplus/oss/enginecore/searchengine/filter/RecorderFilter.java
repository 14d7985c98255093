/*
 * Keeps a document only when its string value at the inherited position mPos exactly equals one of
 * the comma-separated configured values; every other document is dropped.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public class RecorderFilter extends GeneralBriefLoader implements IFilter {
    private static final String TAG = "RecorderFilter";
    private static final String DIVIDER = ",";

    private String[] mFilterValue = new String[0];

    public RecorderFilter(String fieldName, String filterValue) {
        super(fieldName);

        // An empty value leaves an empty array, so every document is dropped; trimming turns "a,
        // b" into "a" and "b".
        if (filterValue.length() != 0) {
            mFilterValue = filterValue.split(DIVIDER);
            for (int i = 0; i < mFilterValue.length; ++i) {
                mFilterValue[i] = mFilterValue[i].trim();
            }
        }
    }

    @Override
    public boolean filter(CombineDocInfo doc) {
        // Case-sensitive exact match on the value cast to String.
        String category = (String) doc.getObjects()[mPos];
        for (String s : mFilterValue) {
            if (category.equals(s)) {
                return false;
            }
        }
        return true;
    }
}
