package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

/**
 * Returning true removes the document; false keeps it.
 */
public interface IFilter {
    /**
     * 判断doc是否需要过滤
     *
     * @param combineDocInfo doc的相关信息
     * @return 是否需要过滤
     */
    boolean filter(CombineDocInfo combineDocInfo);
}
