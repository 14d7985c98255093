/*
 * Grades each document into one of three relativity levels by the share of the query's distinct
 * original words it matched, and orders documents by that level. The constructor parses
 * "fields,min,max". Then, for each default recall strategy in the current request, it stores the
 * term list and the set of original words those terms cover, both keyed by strategy type.
 * getRelativityLevel turns a document's term indexes into words through the stored terms, divides
 * by the stored total and checks the result against the bounds.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativitySorter implements ISorter {

    /**
     * Levels rise with relativity, so a higher level counts as greater in the comparator.
     */
    public static final int LESS_THAN_RELATIVITY = 0;
    public static final int EQUAL_TO_RELATIVITY = 1;
    public static final int GREATER_THAN_RELATIVITY = 2;

    private static final int RELATIVITY_VALUES_PARAM_LENGTH = 3;

    public static final String TAG = "RelativitySorter";

    private final Comparator<CombineDocInfo> mComparator;

    /**
     * Field names whose terms count; an empty set lets every field count.
     */
    private final Set<String> mFields;

    private final float mMin;

    private final float mMax;

    private final SparseArray<Set<String>> mTotalOriginTermSet = new SparseArray<>();

    private SparseArray<List<QueryTermInfo>> mTerms = new SparseArray<>();

    public int getRelativityLevel(CombineDocInfo docInfo) {
        // Starts at Integer.MIN_VALUE, which stays the result when no field type belongs to a
        // default recall strategy.
        int docRelativityLevel = Integer.MIN_VALUE;
        for (short recallStrategyType : docInfo.getFieldTypes()) {
            //不是默认召回策略，不做处理
            if (!(SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies().get(recallStrategyType) instanceof DefaultRecallStrategy)) {
                continue;
            }
            int relativityLevel = getRelativityLevel(mTerms.get(recallStrategyType), docInfo.getIntsOf(recallStrategyType), recallStrategyType);
            // The best level over the document's default strategies wins.
            docRelativityLevel = Math.max(docRelativityLevel, relativityLevel);
        }
        return docRelativityLevel;
    }

    public int getRelativityLevel(List<QueryTermInfo> terms, int[] docInfos, short recallStrategyType) {
        //按词去重
        Set<String> docTerms = new HashSet<>();
        for (int docInfo : docInfos) {
            // Each int is an index into this strategy's term list.
            QueryTermInfo term = terms.get(docInfo);
            //只计算指定field下的term
            if (mFields.isEmpty() || mFields.contains(term.getField())) {
                //同义词召回的情况下，以其原词为准
                String curTerm = term.getWord();
                // A synonym counts as its original word, so a word and its synonym add only one.
                if (term.getIsSynTerm()) {
                    curTerm = term.getOriWord();
                }
                docTerms.add(curTerm);
            }
        }
        // Example: with min 0.5 and max 0.8, 3 distinct words of 4 give 0.75, which is
        // EQUAL_TO_RELATIVITY, and 4 of 4 give 1.0, which is GREATER_THAN_RELATIVITY. If the
        // chosen fields hold no terms, 0.0/0 gives NaN, which fails both tests and yields
        // LESS_THAN_RELATIVITY.
        double relativity = (docTerms.size() * 1.0) / mTotalOriginTermSet.get(recallStrategyType).size();
        if (relativity > mMax) {
            return GREATER_THAN_RELATIVITY;
        } else if (relativity >= mMin) {
            return EQUAL_TO_RELATIVITY;
        } else {
            return LESS_THAN_RELATIVITY;
        }
    }

    public RelativitySorter(String fieldName, String type) {
        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalRequestArgumentException("parse RelativitySorter params failed, params number is empty", 10);
        }
        // Example: "title;body,0.5,0.8" counts only those two fields, and ",0.5,0.8" leaves the
        // field set empty so all fields count. Trailing empty parts are dropped by split, so
        // "title,0.5," has two parts and is rejected.
        String[] params = fieldName.split(",");
        //参数格式有误，直接抛出错误
        if (params == null || params.length != RELATIVITY_VALUES_PARAM_LENGTH) {
            throw new IllegalRequestArgumentException("parse RelativitySorter params failed, params number after split is wrong!", 10);
        }
        try {
            mFields = new HashSet<>();
            //field之间使用分号
            String[] flds = params[0].split(";");
            if (flds != null && flds.length != 0) {
                for (String fld : flds) {
                    if (!TextUtils.isEmpty(fld)) {
                        mFields.add(fld);
                    }
                }
            }
            mMin = Float.parseFloat(params[1]);
            mMax = Float.parseFloat(params[2]);
        } catch (NumberFormatException e) {
            throw new IllegalRequestArgumentException("parse RelativitySorter params failed, params number is not number", 10);
        } catch (IllegalRequestArgumentException e) {
            throw e;
        }

        // Only default recall strategies get entries, the same filter getRelativityLevel applies.
        for (BaseRecallStrategy baseRecallStrategy : SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies()) {
            if (baseRecallStrategy instanceof DefaultRecallStrategy) {
                List<QueryTermInfo> terms = ((DefaultRecallStrategy) baseRecallStrategy).getTerms();
                mTerms.put(baseRecallStrategy.type, terms);
                Set<String> totalOriginTerms = getTotalOriginTermSet(terms);
                mTotalOriginTermSet.set(baseRecallStrategy.type, totalOriginTerms);
            }
        }

        // Each comparison recomputes both documents' levels; nothing is cached between calls.
        mComparator = (b1, b2) -> {
            int docLevel1 = getRelativityLevel(b1);
            int docLevel2 = getRelativityLevel(b2);
            DmpLog.debug(TAG, "docID1 : " + b1.getDocId() + " , docLevel1 : " + docLevel1 + " ; docID2 : " + b2.getDocId() + " , docLevel2 : " + docLevel2);
            return Integer.compare(docLevel1, docLevel2);
        };
    }

    private Set<String> getTotalOriginTermSet(List<QueryTermInfo> terms) {
        Set<String> totalOriTerms = new HashSet<>();
        for (QueryTermInfo queryTermInfo : terms) {
            //只计算指定field下的terms
            if (!mFields.isEmpty() && !mFields.contains(queryTermInfo.getField())) {
                continue;
            }
            if (queryTermInfo.getIsSynTerm()) {
                totalOriTerms.add(queryTermInfo.getOriWord());
            } else {
                totalOriTerms.add(queryTermInfo.getWord());
            }
        }
        return totalOriTerms;
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return mComparator;
    }
}
