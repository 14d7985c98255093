package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;

/**
 * 排序接口
 */
public interface ISorter extends IBaseSorter<CombineDocInfo>{
    /**
     *
     * @return 对应的比较器
     */
    @Override
    Comparator<CombineDocInfo> getComparator();
}
