/*
 * Keeps documents whose suffix brief, read from this loader's slot in CombineDocInfo, is in the
 * given list, and returns true for any other suffix, including null. A null or empty list leaves
 * the set empty, so every document returns true.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.HashSet;
import java.util.List;

public class FileSuffixFilter extends GeneralBriefLoader implements IFilter {
    private final HashSet<String> mAllowedTypes = new HashSet<>();

    public FileSuffixFilter(String field, List<String> suffixList) {
        super(field);
        if (suffixList != null && !suffixList.isEmpty()) {
            mAllowedTypes.addAll(suffixList);
        }
    }

    @Override
    public boolean filter(CombineDocInfo docInfo) {
        Object object = docInfo.getObjects()[getPos()];
        String suffix = (String) object;
        return !mAllowedTypes.contains(suffix);
    }
}
