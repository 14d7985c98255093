/*
 * Keeps only documents whose int timestamp at the inherited position mPos lies strictly between a
 * start and end parsed from "start,end".
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.text.TextUtils;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public class TimestampFilter extends GeneralBriefLoader implements IFilter {
    private final int mStartTimestamp;
    private final int mEndTimestamp;

    public TimestampFilter(String fieldName, String filterValue) {
        super(fieldName);

        if (TextUtils.isEmpty(filterValue)) {
            throw new IllegalArgumentException("filter value is null or empty!");
        }

        try {
            // Example: "100,200"; parts are not trimmed, so "100, 200" fails parsing and surfaces
            // as IllegalArgumentException.
            String[] value = filterValue.split(",");
            if (value.length != 2) {
                throw new IllegalArgumentException("filter value has wrong number of params!");
            }

            mStartTimestamp = Integer.parseInt(value[0]);
            mEndTimestamp = Integer.parseInt(value[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("transform param String to Long failed!");
        }
    }

    @Override
    public boolean filter(CombineDocInfo doc) {
        int curTimestamp = (int) doc.getObjects()[mPos];
        // Both bounds are excluded: with "100,200", 100 and 200 are dropped and 150 is kept; with
        // start ≥ end, for example "200,100", every document is dropped.
        return curTimestamp <= mStartTimestamp || curTimestamp >= mEndTimestamp;
    }
}
