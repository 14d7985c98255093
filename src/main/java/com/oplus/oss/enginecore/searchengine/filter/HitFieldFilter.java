/*
 * Keeps only documents whose default recall matched a term from one chosen search field. The
 * constructor checks that the value names a configured search field and that the filter field is
 * domain. It then resolves that search field's id and collects the term list of each
 * DefaultRecallStrategy, keyed by the strategy's type. filter looks at each strategy that matched
 * the document and, for default strategies, checks whether any matched term came from that field.
 * A single hit keeps the document, while documents with no such hit return true, including
 * documents matched only by other strategies.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.List;

/**
 * description ：filter documents by the search field their terms hit
 */
public class HitFieldFilter implements IFilter {
    private static final String TAG = "HitFieldFilter";
    private static final String DOMAIN_FIELD = "domain";
    /**
     * Keyed by strategy type, but filter looks entries up by the strategy's list index from
     * getFieldTypes. The two must be the same number for each DefaultRecallStrategy.
     */
    private SparseArray<List<QueryTermInfo>> mTerms = new SparseArray<>();
    private String mField;
    private short mFieldID;

    public HitFieldFilter(String field, String value) {
        mField = field;
        IndexConfig indexConfig = SearchContextHolder.getContext().getIndexConfig();
        List<SearchFieldConfig> configs = indexConfig.getSearchFieldConfigs();
        boolean find = false;
        // This loop only checks the name, and the id itself comes from getSearchFieldId.
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).mFieldName.equals(value)) {
                find = true;
                break;
            }
        }
        if (find) {
            mFieldID = (short) indexConfig.getSearchFieldId(value);
            // Checked only after the search field is found, so an unknown value reports the
            // not-supported error even when the field is not domain.
            if (!DOMAIN_FIELD.equals(mField)) {
                String msg = String.format("filter[%s] field[%s] not same as domain",
                        TAG, mField);
                DmpLog.error(TAG, msg);
                throw new IllegalRequestArgumentException(msg, 2);
            }
            List<BaseRecallStrategy> recallStrategyList
                    = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
            for (BaseRecallStrategy s : recallStrategyList) {
                if (s instanceof DefaultRecallStrategy) {
                    List<QueryTermInfo> terms = ((DefaultRecallStrategy) s).getTerms();
                    mTerms.put(s.type, terms);
                }
            }
        } else {
            String msg = String.format("filter[%s] not supported [%s] for hitFieldFilter",
                    TAG, mField);
            DmpLog.error(TAG, msg);
            throw new IllegalRequestArgumentException(msg, 2);
        }
    }

    /**
     * getIntsOf gives the indexes of this document's matched terms within that strategy's term
     * list. For example, indexes [0, 2], where term 2 carries the filter's field id, return false
     * and keep the document. An empty array returns true.
     */
    private boolean filterOnStrategy(CombineDocInfo docInfo, short index) {
        int[] termIndexList = docInfo.getIntsOf(index);
        for (int i : termIndexList) {
            short fieldID = (short) mTerms.get(index).get(i).getFieldID();
            if (mFieldID == fieldID) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean filter(CombineDocInfo docInfo) {
        List<Short> matchedIndexList = docInfo.getFieldTypes();
        List<BaseRecallStrategy> strategyList
                = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        // Non-default strategies are skipped, and the first default strategy with a hit in the
        // field keeps the document.
        for (Short index : matchedIndexList) {
            if (strategyList.get(index) instanceof DefaultRecallStrategy) {
                if (!filterOnStrategy(docInfo, index)) {
                    return false;
                }
            }
        }
        return true;
    }
}
