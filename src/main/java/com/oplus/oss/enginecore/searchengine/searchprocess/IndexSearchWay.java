package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * Index Search Way
 */

public interface IndexSearchWay {

    /**
     * Resource ID for the index this way searches.
     */
    int getResourceId();

    String getWayName();

    /**
     * search
     *
     * @param callerPackageName callerPackageName
     * @param param             param
     * @return CombinedResultList
     * @throws Exception Exception
     */
    CombinedResultList search(String callerPackageName, Bundle param) throws Exception;

    /**
     * get SearchContext
     *
     * @return SearchContext
     */
    default SearchContext getSearchContext() {
        // By default this reads the context from the shared SearchContextHolder.
        return SearchContextHolder.getContext();
    }
}
