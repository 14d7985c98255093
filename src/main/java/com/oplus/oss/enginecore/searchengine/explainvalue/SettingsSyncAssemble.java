/*
 * Assembles the synchronous cursor for settings results by building a SettingsSyncCursor from the
 * inherited search context, result list, columns and extras.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class SettingsSyncAssemble extends SyncAssemble {

    public SettingsSyncAssemble(SearchContext searchContext, CombinedResultList resultList, IExtrasInfo iExtrasInfo) {
        super(searchContext, resultList, iExtrasInfo);
    }

    @Override
    public Cursor assemble() {
        SyncCursor cursor = new SettingsSyncCursor(mSearchContext, mResultList, mColumns, mExtras);
        // initCursor runs before the cursor is returned, so callers receive it already
        // initialized.
        cursor.initCursor();
        return cursor;
    }

}
