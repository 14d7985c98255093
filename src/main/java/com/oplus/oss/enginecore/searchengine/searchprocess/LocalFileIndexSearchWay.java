/*
 * Runs a file-index search by passing the caller, the Bundle and a stored SearchIndex to
 * SearchProxy.processSearch, then logs the size of what comes back.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.searchengine.SearchProxy;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * 搜索文件索引
 */

public class LocalFileIndexSearchWay implements IndexSearchWay {
    private static final String TAG = "LocalFileIndexSearchWay";
    /**
     * 搜索请求
     */
    public SearchIndex searchProcess;

    /**
     * LocalFileIndexSearchWay
     *
     * @param searchRequest searchRequest
     */
    public LocalFileIndexSearchWay(SearchIndex searchRequest) {
        // The SearchIndex is kept as given and used by every later search; the field is public, so
        // it can be replaced between calls.
        this.searchProcess = searchRequest;
    }

    @Override
    public int getResourceId() {
        return OSSConfig.getInstance().getResourceId("file");
    }

    @Override
    public String getWayName() {
        return TAG;
    }

    @Override
    public CombinedResultList search(String callerPackageName, Bundle param) throws Exception {
        // The result is returned unchanged, so callers may receive null; the log counts null as
        // size 0.
        CombinedResultList combinedResultList =
                SearchProxy.processSearch(callerPackageName, param, searchProcess);
        DmpLog.debug(TAG, "onSearch , resultList length = " + (combinedResultList == null ? 0
                : combinedResultList.getSize()));
        return combinedResultList;
    }
}
