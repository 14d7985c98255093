package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * Runs a search for a caller against a given SearchIndex.
 */
public interface SearchProcess {
    /**
     * search
     *
     * @param callerPkgName 调用方包名
     * @param param         bundle 参数
     * @param searcher      查询对象
     * @return CombinedResultList
     * @throws Exception Exception
     */
    CombinedResultList search(String callerPkgName, Bundle param, SearchIndex searcher) throws Exception;
}
