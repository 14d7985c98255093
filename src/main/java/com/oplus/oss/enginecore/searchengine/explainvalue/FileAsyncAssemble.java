/*
 * Assembles file search results into a FileAsyncCursor built from the shared context, the result
 * list, the base-class columns and the extras. It sets the cursor's notification URI to the search
 * provider content URI through the application's content resolver, so observers of that URI can be
 * told of changes. Without explicit extras it uses DefaultExtrasInfo.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;
import android.net.Uri;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class FileAsyncAssemble extends AbstractAssemble {

    public FileAsyncAssemble(SearchContext searchContext, CombinedResultList res) {
        super(searchContext, res, new DefaultExtrasInfo());
    }

    public FileAsyncAssemble(SearchContext searchContext, CombinedResultList res,
            IExtrasInfo extras) {
        super(searchContext, res, extras);
    }

    @Override
    public Cursor assemble() {
        Cursor localCursor = new FileAsyncCursor(mSearchContext, mResultList, mColumns, mExtras);
        Uri uri = Uri.parse("content://com.oplus.oss.provider.SearchProvider");
        localCursor.setNotificationUri(ContextUtils.getContext().getContentResolver(), uri);

        return localCursor;
    }
}
