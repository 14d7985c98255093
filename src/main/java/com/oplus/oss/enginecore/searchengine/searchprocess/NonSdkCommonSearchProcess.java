/*
 * Implements SearchProcess by wrapping the given SearchIndex in a new LocalFileIndexSearchWay on
 * each call, so no searcher is kept between calls.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * 标准的
 */

public class NonSdkCommonSearchProcess implements SearchProcess {
    private static final String TAG = "NonSdkCommonSearchProcess";

    @Override
    public CombinedResultList search(String callerPackageName, Bundle param, SearchIndex searcher) throws Exception {
        CombinedResultList result = new LocalFileIndexSearchWay(searcher).search(callerPackageName, param);
        // A null result is passed back unchanged and logged as 0.
        DmpLog.debug(TAG, "onSearch result = " + (result == null ? 0 : result.getSize()));
        return result;
    }
}
