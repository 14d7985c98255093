/*
 * Hands the query and Bundle to a new AiMemoryIndexSearchWay, ignores the SearchIndex argument,
 * logs the result size (0 for null) and returns the result unchanged, null included.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class QuickSearchAiMemorySearchProcess implements SearchProcess {

    @Override
    public CombinedResultList search(String queryArgs, Bundle queryFields, SearchIndex searchIndex) throws Exception {


        CombinedResultList resultList = new AiMemoryIndexSearchWay().search(queryArgs, queryFields);

        DmpLog.debug("QuickSearchAiMemorySearchProcess", "onSearch result = "
                + (resultList == null? 0 : resultList.getSize()));

        return resultList;
    }
}
