/*
 * Builds the cursor for file searches that also cover third-party app file indexes. init widens
 * the column list with the third-party file columns and "indexType". assemble hands that list to a
 * FileByThirdAppFileAsyncCursor, which appends storageType and relativePath after it, so init has
 * to run before assemble for those columns to exist.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;
import android.net.Uri;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.searchprocess.ThirdAppFileRequestBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileByThirdAppFileAsyncAssembler
 *
 */
public class FileByThirdAppFileAsyncAssemble extends FileAsyncAssemble {
    /**
     * constructor
     *
     * @param searchContext searchContext
     * @param resultList CombinedResultList
     * @param extrasInfo IExtrasInfo
     */
    public FileByThirdAppFileAsyncAssemble(SearchContext searchContext, CombinedResultList resultList,
                                           IExtrasInfo extrasInfo) {
        super(searchContext, resultList, extrasInfo);
    }

    @Override
    public Cursor assemble() {
        Cursor cursor = new FileByThirdAppFileAsyncCursor(mSearchContext, mResultList, mColumns, mExtras);
        Uri uri = Uri.parse("content://com.oplus.oss.provider.SearchProvider");
        // Makes the cursor watch the search provider URI, so a change notified on that URI reaches
        // the cursor's observers.
        cursor.setNotificationUri(ContextUtils.getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public void init() {
        super.init();
        List<String> combinedColumnsName = new ArrayList<>(Arrays.asList(mColumns));
        combinedColumnsName.addAll(ThirdAppFileRequestBuilder.THIRD_APP_FILE_COLUMN_NAMES);
        // Filled for each row by the cursor's putDisplayFieldColumns, with 0 for a local file row
        // and -1 otherwise.
        combinedColumnsName.add("indexType");
        mColumns = combinedColumnsName.toArray(new String[0]);
    }
}
