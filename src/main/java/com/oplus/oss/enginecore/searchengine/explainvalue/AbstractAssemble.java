/*
 * Base for assemblers that turn a combined result list into a cursor. It holds the search context,
 * the results and the extras info, and init builds the column names that subclasses hand to their
 * cursors. init must run before mColumns is read, and it leaves mColumns null when the context is
 * null.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractAssemble implements IAssemble {

    /**
     * Notification URI that subclasses such as AsyncAssemble attach to the cursors they return.
     */
    protected static final String SEARCH_URI = "content://com.oplus.oss.provider.SearchProvider";
    /**
     * Column names set by init; null until init runs or if the context is missing.
     */
    public String[] mColumns;
    public SearchContext mSearchContext;
    public CombinedResultList mResultList;

    public IExtrasInfo mExtras;

    private static final String TAG = "AbstractAssemble";

    public AbstractAssemble(SearchContext searchContext, CombinedResultList resultList, IExtrasInfo extras) {
        this.mSearchContext = searchContext;
        this.mResultList = resultList;
        this.mExtras = extras;
    }

    /**
     * Column order is docID, then recallType, score, highlight and group where the request flags
     * ask for them, then display-flagged store fields in config order. For example, with only
     * highlight set and store fields title (display) and body (hidden), the columns are docID,
     * highlight, title.
     */
    public String[] createColumns() {
        List<String> column = new ArrayList<>();
        column.add("docID");
        SyntaxRequest syntaxRequest = mSearchContext.getSyntaxRequest();
        if (syntaxRequest.needRecallType()) {
            column.add("recallType");
        }
        if (syntaxRequest.hasInvertedRecallScorer()) {
            column.add("score");
        }
        if (syntaxRequest.hasHighlight()) {
            column.add("highlight");
        }

        if (syntaxRequest.hasGroupBy()) {
            column.add("group");
        }

        List<StoreFieldConfig> storeFieldConfigs = mSearchContext.getIndexConfig().getStoreFieldConfigs();
        for (int i = 0; i < storeFieldConfigs.size(); i++) {
            StoreFieldConfig storeFieldConfig = storeFieldConfigs.get(i);
            if (storeFieldConfig.isDisplay()) {
                column.add(storeFieldConfig.getFieldName());
            }
        }
        return column.toArray(new String[0]);
    }

    /**
     * Uses the context's tokens as the projection in their given order and appends highlight and
     * group. docID and store fields appear only if the projection itself lists them.
     */
    public String[] createColumnsWithProjection() {
        String[] projection = mSearchContext.getTokens();
        SyntaxRequest syntaxRequest = mSearchContext.getSyntaxRequest();
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // would throw.
        List<String> column = new ArrayList<>(Arrays.asList(projection));
        if (syntaxRequest.hasHighlight()) {
            column.add("highlight");
        }

        if (syntaxRequest.hasGroupBy()) {
            column.add("group");
        }

        return column.toArray(new String[0]);

    }

    public void init() {
        if (mSearchContext == null) {
            DmpLog.error(TAG, "searchContext is null");
            return;
        }
        // A null token array selects the config-driven columns. A non-null array, even an empty
        // one, selects the projection.
        if (mSearchContext.getTokens() == null) {
            this.mColumns = createColumns();
        } else {
            this.mColumns = createColumnsWithProjection();
        }

    }

}
