/*
 * Builds a plugin that turns a combined search result list into a Cursor and makes sure the cursor
 * carries extras. The private constructor is reached only through Builder, and it fills unset
 * fields with defaults: the context from SearchContextHolder, a DefaultExtrasInfo, and an
 * AsyncAssemble over that context and result list. assembleResult lets the assembler build the
 * cursor and keeps the cursor's own extras when there are any. Otherwise it sets a Bundle that the
 * extras info creates from the same context and result list.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;
import android.os.Bundle;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class DefaultAssemblePlugin implements IAssemblePlugin {
    private static final String TAG = "DefaultAssemblePlugin";
    private final SearchContext mSearchContext;
    private CombinedResultList mResultList;
    private IExtrasInfo mExtras;
    private IAssemble mAssemble;

    private DefaultAssemblePlugin(Builder builder) {
        if (builder.mSearchContext == null) {
            mSearchContext = SearchContextHolder.getContext();
        } else {
            mSearchContext = builder.mSearchContext;
        }
        mResultList = builder.mResultList;
        if (builder.mExtras == null) {
            mExtras = new DefaultExtrasInfo();
        } else {
            mExtras = builder.mExtras;
        }
        if (builder.mAssemble == null) {
            // The default assembler is initialised here, through its AbstractAssemble type, before
            // any assemble call; an assembler passed to the builder is used as given, with no init
            // call here.
            mAssemble = new AsyncAssemble(mSearchContext, mResultList);
            ((AbstractAssemble) mAssemble).init();
        } else {
            mAssemble = builder.mAssemble;
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Cursor assembleResult() {
        Cursor cursor = mAssemble.assemble();
        if (cursor.getExtras().size() != 0) {
            // cursor has own extras info
            return cursor;
        }
        // default extras info
        Bundle data = mExtras.create(mSearchContext, mResultList);
        cursor.setExtras(data);
        DmpLog.debug(TAG, "assembleResult, data:" + data);
        return cursor;
    }

    /**
     * Every setter returns the builder for chaining; only the result list has no default in the
     * constructor, so it stays null unless set.
     */
    public static class Builder {
        private SearchContext mSearchContext;
        private CombinedResultList mResultList;
        private IExtrasInfo mExtras;
        private IAssemble mAssemble;

        public Builder searchContext(SearchContext searchContext) {
            mSearchContext = searchContext;
            return this;
        }

        public Builder resultList(CombinedResultList resultList) {
            mResultList = resultList;
            return this;
        }

        public Builder extras(IExtrasInfo extras) {
            mExtras = extras;
            return this;
        }

        public Builder assemble(IAssemble assemble) {
            mAssemble = assemble;
            return this;
        }


        public DefaultAssemblePlugin build() {
            return new DefaultAssemblePlugin(this);
        }

    }
}
