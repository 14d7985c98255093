/*
 * Counts, for each index field, how many processed documents matched at least one query term in
 * that field. The constructor reads the current search context, keeps the term list of every
 * DefaultRecallStrategy keyed by its type, and sizes two arrays by the highest field ID among
 * those terms. process is then called once per document and raises a field's total at most once
 * per document. getStatistics turns the non-zero totals into field-name and count pairs under the
 * key "hitField". The context's syntax request must already carry its recall strategies when this
 * object is built.
 */
package com.oplus.oss.enginecore.searchengine.statistics;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HitFieldStatistics implements IStatistics {
    private static final String TAG = "HitFieldStatistics";
    private static final String HIT_FIELD = "field";
    private static final String HIT_NUM = "num";

    private SearchContext mSearchContext;
    /**
     * Per-document scratch flags indexed by field ID, cleared at the start of each process call.
     */
    private int[] mDocumentHitFieldArray;
    /**
     * Running totals across all processed documents: entry i is the number of documents that hit
     * field i.
     */
    private int[] mHitFieldArray;
    private boolean mUseBeforeFilter;
    private String mField = "hitField";
    private Map<String, JSONObject> mStatistic = new HashMap<>();
    private SparseArray<List<QueryTermInfo>> mTerms = new SparseArray<>();

    public HitFieldStatistics(String index, boolean useBeforeFilter) {
        mSearchContext = SearchContextHolder.getContext();
        int fieldNum = 0;
        List<BaseRecallStrategy> recallStrategies = mSearchContext.getSyntaxRequest().getRecallStrategies();
        for (BaseRecallStrategy recallStrategy : recallStrategies) {
            if (!(recallStrategy instanceof DefaultRecallStrategy)) {
                continue;
            }

            DefaultRecallStrategy strategy = (DefaultRecallStrategy) recallStrategy;
            List<QueryTermInfo> terms = strategy.getTerms();
            mTerms.put(strategy.type, terms);

            for (QueryTermInfo term : terms) {
                fieldNum = Math.max(fieldNum, term.getFieldID());
            }
        }

        // Length is the largest field ID plus one, so every field ID found in the terms is a valid
        // index; with no terms both arrays have length 1.
        mDocumentHitFieldArray = new int[fieldNum + 1];
        mHitFieldArray = new int[fieldNum + 1];
        mUseBeforeFilter = useBeforeFilter;
    }

    @Override
    public void process(CombineDocInfo docInfo) {
        Arrays.fill(mDocumentHitFieldArray, 0);
        List<Short> recallTypes = docInfo.getFieldTypes();
        List<BaseRecallStrategy> recallStrategies = mSearchContext.getSyntaxRequest().getRecallStrategies();
        // Each recall type serves both as a position in the strategy list and as the key into
        // mTerms, so a strategy's list position must equal its type; types of other strategy
        // classes have no term list and are skipped.
        for (Short recallType : recallTypes) {
            if (!(recallStrategies.get(recallType) instanceof DefaultRecallStrategy)) {
                DmpLog.debug(TAG, "process jump non posting , recall type = " + recallType);
                continue;
            }

            if (docInfo.getBytesCount(recallType) > 0) {
                // The ints are positions in that strategy's term list, mapped below to the field
                // each term was queried in.
                int[] termsID = docInfo.getIntsOf(recallType);
                for (int index : termsID) {
                    int fieldID = mTerms.get(recallType).get(index).getFieldID();
                    // The flag stops one document from counting a field twice: if terms 0 and 2
                    // both sit in field 3, the total for field 3 rises by 1, not 2.
                    if (mDocumentHitFieldArray[fieldID] == 0) {
                        mDocumentHitFieldArray[fieldID] = 1;
                        mHitFieldArray[fieldID]++;
                    }
                }
            }
        }
    }

    @Override
    public boolean useBeforeFilter() {
        return mUseBeforeFilter;
    }

    @Override
    public Map<String, JSONObject> getStatistics() {
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        JSONArray hitFieldsArray = new JSONArray();
        for (int i = 0; i < mHitFieldArray.length; i++) {
            int hitNum = mHitFieldArray[i];
            if (hitNum == 0) {
                continue;
            }

            // The array index is the field ID, which the index config resolves to a field name.
            String fieldName = indexConfig.getFieldConfig(i).getFieldName();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(HIT_FIELD, fieldName);
                jsonObject.put(HIT_NUM, hitNum);
            } catch (JSONException e) {
                String msg = String.format("get statistics[%s] field[%s] hitNum[%d] generate json fail",
                        this.getClass().getSimpleName(), fieldName, hitNum);
                // A JSON failure aborts the search with code 32 instead of returning a partial
                // result.
                throw new InternalSearchException(msg, 32);
            }

            hitFieldsArray.put(jsonObject);
        }

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(mField, hitFieldsArray);
        } catch (JSONException e) {
            String msg = String.format("statistics[%s] generate result json fail", this.getClass().getSimpleName());
            throw new InternalSearchException(msg, 32);
        }

        // Result shape is {"hitField": [{"field": name, "num": count}, ...]}, stored under the key
        // "hitField".
        mStatistic.put(mField, resultJson);
        return mStatistic;
    }
}
