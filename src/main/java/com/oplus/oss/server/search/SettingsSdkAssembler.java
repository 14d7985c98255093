/*
 * Turns a combined result list into a Cursor for settings search, using the context, columns and
 * extras inherited from DefaultSdkAssemble. A null or empty list gives a MatrixCursor with no
 * rows, and any other list is wrapped in a SettingsSdkAsyncCursor.
 */
package com.oplus.oss.server.search;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.IExtrasInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsSdkAsyncCursor;

import java.util.ArrayList;
import java.util.List;

public class SettingsSdkAssembler extends DefaultSdkAssemble {
    public SettingsSdkAssembler(SearchContext searchContext, CombinedResultList resultList, IExtrasInfo extrasInfo) {
        super(searchContext, resultList, extrasInfo);
    }

    @Override
    public Cursor assemble() {
        // Null and zero-size lists take the same path, so callers still get a cursor with the
        // expected columns rather than null.
        if (mResultList == null || mResultList.getSize() == 0) {
            DmpLog.report("SettingsSdkAssemble", "result list is null,do not need assemble");
            return new MatrixCursor(mColumns);
        }
        return new SettingsSdkAsyncCursor(mSearchContext, mResultList, mColumns, mExtras);
    }

    @Override
    public List<String> getExtendedColumns() {
        // Builds a new one-element list on every call, holding the hitRate column.
        List<String> out = new ArrayList<>();
        out.add("hitRate");
        return out;
    }
}
