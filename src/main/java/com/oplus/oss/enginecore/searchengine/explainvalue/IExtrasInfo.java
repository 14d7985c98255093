package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * The Interface ExtrasInfo.
 *
 */
public interface IExtrasInfo {

    /**
     * 构建extras处理接口.
     *
     * @param searchContext the search context
     * @param list the list
     * @return 创建的数据Bundle类
     */
    Bundle create(SearchContext searchContext, CombinedResultList list);

    /** 命中统计. */
    String STATISTIC = "statistic";
}
