/*
 * Builds the paging extras for file results: total hit count, requested page number and page
 * count, stored under "totalNum", "pageNum" and "pages". A null or empty result list yields zero
 * for all three.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * FileExtrasInfo
 */
public class FileExtrasInfo implements IExtrasInfo {
    private static final String TOTAL_NUM_KEY = "totalNum";

    private static final String PAGE_NUM_KEY = "pageNum";

    private static final String PAGES_KEY = "pages";

    @Override
    public Bundle create(SearchContext searchContext, CombinedResultList resultList) {
        Bundle extras = new Bundle();

        if (resultList == null || resultList.getTotalCount() == 0) {
            extras.putInt(TOTAL_NUM_KEY, 0);
            extras.putInt(PAGES_KEY, 0);
            extras.putInt(PAGE_NUM_KEY, 0);
            return extras;
        }

        int totalNum = resultList.getTotalCount();

        // Rounds up: 25 hits with page size 10 give ceil(2.5) = 3 pages. A page size of zero gives
        // Infinity, which the int cast turns into Integer.MAX_VALUE.
        int pages = (int) Math.ceil((double) totalNum / searchContext.getSyntaxRequest().getPageSize());
        int pageNum = searchContext.getSyntaxRequest().getPageNum();
        extras.putInt(TOTAL_NUM_KEY, totalNum);
        extras.putInt(PAGE_NUM_KEY, pageNum);
        extras.putInt(PAGES_KEY, pages);

        return extras;
    }
}
