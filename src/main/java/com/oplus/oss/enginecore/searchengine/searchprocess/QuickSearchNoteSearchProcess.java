/*
 * Hands the query and Bundle to a new NoteIndexSearchWay, ignores the SearchIndex argument, logs
 * the result size (0 for null) and returns the result unchanged, null included.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class QuickSearchNoteSearchProcess implements SearchProcess {


    @Override
    public CombinedResultList search(String queryArgs, Bundle requestArgs, SearchIndex searchIndex) throws Exception {
        CombinedResultList resultList = new NoteIndexSearchWay().search(queryArgs, requestArgs);

        DmpLog.debug("QuickSearchNoteSearchProcess", "onSearch result = "
                + (resultList == null? 0 : resultList.getSize()));
        return resultList;
    }


}
