/*
 * Assembler that wraps the context, results, columns and extras in an AsyncCursor and points the
 * cursor's notifications at the search provider URI. init must have run first so that mColumns is
 * set.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;
import android.net.Uri;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class AsyncAssemble extends AbstractAssemble {

    /**
     * Same as the three-argument form with DefaultExtrasInfo as the extras.
     */
    public AsyncAssemble(SearchContext searchContext, CombinedResultList resultList) {
        super(searchContext, resultList, new DefaultExtrasInfo());
    }

    public AsyncAssemble(SearchContext searchContext, CombinedResultList resultList, IExtrasInfo extras) {
        super(searchContext, resultList, extras);
    }


    @Override
    public Cursor assemble() {
        Cursor cursor = new AsyncCursor(mSearchContext, mResultList, mColumns, mExtras);
        Uri uri = Uri.parse(SEARCH_URI);
        // Registers SEARCH_URI through the application content resolver, so a change notified on
        // that URI reaches this cursor's observers.
        cursor.setNotificationUri(ContextUtils.getContext().getContentResolver(), uri);
        return cursor;
    }


}
