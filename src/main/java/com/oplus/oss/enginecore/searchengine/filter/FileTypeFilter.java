/*
 * Keeps documents whose integer type brief, taken from this loader's slot in CombineDocInfo, is in
 * an allowed set, and returns true for all others. The set comes either from a comma-separated
 * string of numbers or from a list of integers. A null or empty list leaves the set empty, so
 * every document returns true.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.text.TextUtils;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.HashSet;
import java.util.List;

public class FileTypeFilter extends GeneralBriefLoader implements IFilter {
    private final HashSet<Integer> mAllowedTypes = new HashSet<>();

    public FileTypeFilter(String field, String typeString) {
        super(field);
        // This constructor validates typeString and parses its comma separated values into the allowed set.
        if (TextUtils.isEmpty(typeString)) {
            throw new IllegalArgumentException("allowed type value is null or empty");
        }
        for (String part : typeString.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                // For example, "1, 3,,5" gives {1, 3, 5}. A non-numeric piece throws
                // NumberFormatException out of the constructor.
                mAllowedTypes.add(Integer.parseInt(trimmed));
            }
        }
    }

    public FileTypeFilter(String field, List<Integer> intList) {
        super(field);
        if (intList != null && !intList.isEmpty()) {
            mAllowedTypes.addAll(intList);
        }
    }


    @Override
    public boolean filter(CombineDocInfo docInfo) {
        // A null slot makes the unboxing throw NullPointerException, and a non-Integer value
        // throws ClassCastException.
        Integer type = (Integer) docInfo.getObjects()[getPos()];
        int realType = type;
        return !mAllowedTypes.contains(realType);
    }
}
