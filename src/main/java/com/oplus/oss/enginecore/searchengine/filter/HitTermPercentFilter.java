/*
 * Drops documents whose DefaultRecallStrategy hits cover less than a fixed share of the query's
 * distinct origin words. The constructor parses one number, clamps it, and records for each
 * default strategy type its term list and its count of distinct origin words, with synonyms folded
 * onto their origin word. filter checks each default type of a document and keeps it as soon as
 * one passes. It drops the document only when at least one default type was checked and all of
 * them failed.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HitTermPercentFilter implements IFilter {
    private static final String TAG = "HitTermPercentFilter";
    /**
     * Clamped into [0, 1]: "1.5" becomes 1.0 and "-0.2" becomes 0.0.
     */
    private final float mNeededPercentage;

    // 搜索词以及对应的权重
    private final SparseArray<List<QueryTermInfo>> mOriginTerms = new SparseArray<>();
    /**
     * Filled only for default strategy types, and filterOnStrategy reads it only for those types,
     * so unboxing always finds a value.
     */
    private final SparseArray<Integer> mTotalOriginTermNum = new SparseArray<>();
    private static final float FILTER_MAX_PERCENTAGE = 1.0f;

    public HitTermPercentFilter(String filterName, String filterValue) {
        try {
            mNeededPercentage = Math.min(FILTER_MAX_PERCENTAGE, Math.max(0, Float.parseFloat(filterValue)));
            DmpLog.info(TAG, "params = " + filterValue + " , mNeededPercentage = " + mNeededPercentage);
        } catch (NumberFormatException e) {
            DmpLog.error(TAG, e.getMessage());
            throw new IllegalRequestArgumentException(
                    "parse HitTermFilter params failed, params after split is NOT number",
                    10);
        }

        List<BaseRecallStrategy> recallStrategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        for (BaseRecallStrategy bs : recallStrategies) {
            if (bs instanceof DefaultRecallStrategy) {
                List<QueryTermInfo> terms = ((DefaultRecallStrategy) bs).getTerms();
                mOriginTerms.put(bs.type, terms);

                Set<String> termWordAfterSyn = new HashSet();

                // A word and its synonyms fold onto one origin word, so they count once in the
                // total.
                for (QueryTermInfo curTerm : terms) {
                    if (curTerm.getIsSynTerm()) {
                        termWordAfterSyn.add(curTerm.getOriWord());
                    } else {
                        termWordAfterSyn.add(curTerm.getWord());
                    }

                }

                int currentTotalOriginTermNum = termWordAfterSyn.size();
                mTotalOriginTermNum.put(bs.type, currentTotalOriginTermNum);
            }
        }
    }

    /**
     * @return true的话过滤
     */
    private boolean filterOnStrategy(CombineDocInfo combineDocInfo, short type) {
        int[] originTermIds = combineDocInfo.getIntsOf(type);   // 该文档命中的term下标
        // A default type with no hit term ids drops the document for that type.
        if (originTermIds == null || originTermIds.length == 0) {
            DmpLog.report(TAG, "hit termIds is null");
            return true;
        }

        HashSet<String> hitOriginTermSet = new HashSet<>();
        List<QueryTermInfo> terms = mOriginTerms.get(type);     // 所有的term下标以及权重

        // 命中term数量计算方法: 看被命中的词是否是同义词 如果是的话用原词进行计数
        for (int termId : originTermIds) {
            QueryTermInfo qti = terms.get(termId);
            if (qti.getIsSynTerm()) {
                hitOriginTermSet.add(qti.getOriWord());
            } else {
                hitOriginTermSet.add(qti.getWord());
            }
        }
        float hitTermNumber = hitOriginTermSet.size() * 1.0f;
        int totalTernNumber = mTotalOriginTermNum.get(type);
        // Example: 4 origin words, needed 0.5; hits {a, b} give 0.5, not below, so kept, while {a}
        // gives 0.25 and is dropped.
        float hitOriginTermRate = hitTermNumber / (float) totalTernNumber;
        boolean isFilter = hitOriginTermRate < mNeededPercentage;
        DmpLog.info(TAG, "hit ori term set" + hitOriginTermSet +
                "hitTermNumber = "
                + hitTermNumber
                + " , totalTernNumber = "
                + totalTernNumber
                + " , hitOriginTermRate = "
                + hitOriginTermRate
                + " , mNeededPercentage = "
                + mNeededPercentage
                + " , isFilter = " + isFilter);
        if (!isFilter) {
            DmpLog.debug(TAG, "doc id = " + combineDocInfo.getDocId() + "\n" + "hitOriginTermSet = " + hitOriginTermSet);
        }

        return isFilter;
    }

    @Override
    public boolean filter(CombineDocInfo combineDocInfo) {
        // Documents whose summed weight reaches 512000 are kept without term checks.
        if (combineDocInfo.sumWeights() >= 512000.0) {
            return false;
        }
        List<BaseRecallStrategy> recallStrategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        List<Short> fieldList = combineDocInfo.getFieldTypes();

        boolean filterSuccess = false;
        for (short type : fieldList) {
            BaseRecallStrategy recallStrategy = recallStrategies.get(type);
            if (recallStrategy instanceof DefaultRecallStrategy) {
                if (!filterOnStrategy(combineDocInfo, type)) {
                    return false;
                }
                filterSuccess = true;
            }
        }

        // Stays false when none of the document's types is a default strategy, so such documents
        // are kept.
        return filterSuccess;
    }
}
