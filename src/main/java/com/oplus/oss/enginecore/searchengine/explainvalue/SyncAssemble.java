/*
 * Builds the synchronous search response as a SyncCursor filled from the combined result list.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * 同步检索，结果以cursor返回
 */
public class SyncAssemble extends AbstractAssemble {

    public SyncAssemble(SearchContext searchContext, CombinedResultList combinedResultList, IExtrasInfo extras) {
        super(searchContext, combinedResultList, extras);
    }

    @Override
    public Cursor assemble() {
        // The cursor has no rows until initCursor runs, so it must be called before the cursor is
        // returned.
        SyncCursor syncCursor = new SyncCursor(mSearchContext, mResultList, mColumns, mExtras);
        syncCursor.initCursor();

        return syncCursor;
    }
}
