/*
 * Assembles file search results into a FileAsyncAdaptedOworkCursor instead of a FileAsyncCursor,
 * so that this cursor converts the highlight maps. Like its parent, it registers the cursor for
 * change notifications on the search provider content URI. The two-argument constructor defaults
 * the extras to DefaultExtrasInfo.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;
import android.net.Uri;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class FileAsyncAdaptedOworkAssemble extends FileAsyncAssemble {

    public FileAsyncAdaptedOworkAssemble(SearchContext searchContext, CombinedResultList res) {
        super(searchContext, res, new DefaultExtrasInfo());
    }

    public FileAsyncAdaptedOworkAssemble(SearchContext searchContext, CombinedResultList res,
            IExtrasInfo extras) {
        super(searchContext, res, extras);
    }

    @Override
    public Cursor assemble() {
        Cursor localCursor = new FileAsyncAdaptedOworkCursor(mSearchContext, mResultList, mColumns, mExtras);
        Uri uri = Uri.parse("content://com.oplus.oss.provider.SearchProvider");
        localCursor.setNotificationUri(ContextUtils.getContext().getContentResolver(), uri);

        return localCursor;
    }
}
