/*
 * Decides per document whether it hit enough of the query's distinct origin words, and enough of
 * the heaviest ones. The constructor parses "percentage,top,hitNumInTopk" and reads the current
 * request. For each DefaultRecallStrategy it folds synonyms onto their origin word, keeps each
 * word's largest weight and stores, per strategy type, the distinct word count, the required hit
 * count, the top-weighted word set and the required top hits. filter then checks each
 * inverted-index strategy type of a document against those tables. It returns false (keep) as soon
 * as one type passes.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HitTermFilter implements IFilter {
    private static final String TAG = "HitTermFilter";
    /**
     * Fraction in [0, 1] of distinct origin words a document must hit; checkFilterParams reads
     * this field, so it has to be assigned before that check runs.
     */
    private double mNeededPercentage;
    /**
     * Each SparseIntArray here is keyed by the recall strategy's type; a type the constructor
     * never filled reads back as 0.
     */
    private SparseIntArray mNeedHitTermNum = new SparseIntArray();
    /**
     * Size of the top-weighted word set, clipped to the number of distinct origin words.
     */
    private SparseIntArray mTop = new SparseIntArray();
    private SparseIntArray mTotalOriginTermNum = new SparseIntArray();
    /**
     * Required hits inside the top set, clipped to the required total hit count.
     */
    private SparseIntArray mNeedHitTermNumInTopk = new SparseIntArray();

    // 搜索词以及对应的权重
    private SparseArray<List<QueryTermInfo>> mOriginTerms = new SparseArray<>();
    // 每个策略取的topk个term
    private SparseArray<HashSet<String>> mTopkTerm = new SparseArray<>();

    private static final int PARAMS_NUM = 3;

    public HitTermFilter(String filterName, String filterValue) {
        // Expected form is three comma-separated numbers, e.g. "0.5,3,2": hit at least half of the
        // origin words and at least 2 of the 3 heaviest.
        String[] params = filterValue.split(",");
        if (params.length != PARAMS_NUM) {
            throw new IllegalRequestArgumentException(
                    "parse HitTermFilter params failed, params number after split is wrong!",
                    10);
        }

        int top, hitNumInTopk;

        try {
            mNeededPercentage = Double.parseDouble(params[0]);
            top = Integer.parseInt(params[1]);
            hitNumInTopk = Integer.parseInt(params[2]);
            if (!checkFilterParams(top, hitNumInTopk)) {
                throw new IllegalRequestArgumentException("wrong HitTermFilter params", 10);
            }
        } catch (NumberFormatException e) {
            DmpLog.error(TAG, e.getMessage());
            throw new IllegalRequestArgumentException(
                    "parse HitTermFilter params failed, params after split is NOT number",
                    10);
        }

        // Strategies come from the request context at construction time, so the tables describe
        // whatever request that context holds then.
        List<BaseRecallStrategy> recallStrategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        for (BaseRecallStrategy bs : recallStrategies) {
            if (bs instanceof DefaultRecallStrategy) {
                DefaultRecallStrategy strategy = (DefaultRecallStrategy) bs;
                List<QueryTermInfo> terms = strategy.getTerms();
                // The unsorted list is kept because a document's hits are indexes into this exact
                // list.
                mOriginTerms.put(bs.type, terms);

                // 先按weight从小到大排, 同一原词最终保留最大的weight
                List<QueryTermInfo> sortedTerms = terms.stream()
                        .sorted(Comparator.comparingDouble(QueryTermInfo::getTermWeight))
                        .collect(Collectors.toList());
                Map<String, Double> wordAndWeight = new HashMap<>();
                // Sorted ascending and HashMap.put overwrites, so the last put for a word carries
                // its largest weight; synonyms share the origin word's key and count once.
                for (QueryTermInfo curTerm : sortedTerms) {
                    if (curTerm.getIsSynTerm()) {
                        wordAndWeight.put(curTerm.getOriWord(), curTerm.getTermWeight());
                    } else {
                        wordAndWeight.put(curTerm.getWord(), curTerm.getTermWeight());
                    }
                }

                // 对weight从大到小排
                List<Map.Entry<String, Double>> entryList = new ArrayList<>(wordAndWeight.entrySet());
                // List.sort is stable, so words with equal weight keep the HashMap's iteration
                // order, which decides which tied words enter the top set.
                entryList.sort((o1, o2) -> o2.getValue().compareTo(o1.getValue()));
                int currentTotalOriginTermNum =  wordAndWeight.size();
                mTotalOriginTermNum.put(bs.type, currentTotalOriginTermNum);
                // 选择逻辑：向下取整
                int currentNeedHitTermNum = (int) Math.floor(currentTotalOriginTermNum * mNeededPercentage);

                mNeedHitTermNum.put(bs.type, currentNeedHitTermNum);
                // Clipping keeps the loop below inside entryList; top 3 with only 2 words gives 2.
                mTop.put(bs.type, top > currentTotalOriginTermNum ? currentTotalOriginTermNum : top);
                // Example: 5 words at 0.5 need 2, so hitNumInTopk 2 stays 2; with 2 words at 0.4
                // the need is floor(0.8) = 0, so the top requirement also drops to 0.
                mNeedHitTermNumInTopk.put(bs.type, hitNumInTopk > currentNeedHitTermNum ? currentNeedHitTermNum : hitNumInTopk);

                HashSet<String> topk = new HashSet<>();
                int k = mTop.get(bs.type);
                for (int i = 0; i < k; i++) {   // 取前topk个term weight大的
                    topk.add(entryList.get(i).getKey());
                }
                mTopkTerm.put(bs.type, topk);
            }
        }
    }

    private boolean checkFilterParams(int top, int hitNumInTopk) {
        // Rejects a negative top requirement and one larger than the top set itself.
        if (top < hitNumInTopk || hitNumInTopk < 0) {
            return false;
        }
        // Written as a negated range so NaN also fails.
        if (!(mNeededPercentage >= 0 && mNeededPercentage <= 1)) {
            return false;
        }
        return true;
    }

    /**
     * @return true的话过滤: 命中原词比例低于阈值或命中的topk词数不足
     */
    private boolean filterOnStrategy(CombineDocInfo combineDocInfo, short type) {
        // Returns true to drop the document for this strategy type.
        int needHitNum = mNeedHitTermNum.get(type);
        int totalOriginTermNum = mTotalOriginTermNum.get(type);
        // needHitNum is a floor of total times a fraction ≤ 1, so it never exceeds total; this
        // keeps the document exactly when total ≤ 1, which covers unset types (0) and avoids a
        // zero divisor below.
        if (needHitNum <= 1 && totalOriginTermNum <= 1) return false;

        HashSet<String> hitOriginTermSet = new HashSet<>();
        int[] originTermIds = combineDocInfo.getIntsOf(type);   // 该文档命中的term下标
        List<QueryTermInfo> terms = mOriginTerms.get(type);     // 所有的term下标以及权重
        HashSet<String> topkTerm = mTopkTerm.get(type);         // 权重最高的topk个词语
        int needHitNumInTopk = mNeedHitTermNumInTopk.get(type);

        // 命中term数量计算方法: 看被命中的词是否是同义词 如果是的话用原词进行计数
        for (int termId : originTermIds) {
            // termId indexes the list stored for this type in the constructor.
            QueryTermInfo qti = terms.get(termId);
            String hitTerm = qti.getWord();
            if (qti.getIsSynTerm()) hitTerm = qti.getOriWord();
            hitOriginTermSet.add(hitTerm);
        }

        int hitTopkTermNum = 0;
        // 计算命中了几个topk member
        for (String hitTerm : hitOriginTermSet) {
            if (topkTerm.contains(hitTerm)) {
                hitTopkTermNum++;
            }
        }

        // Example: 4 words at 0.5, top set {a, c}, one top hit needed; hits on a, a synonym of a,
        // and b give {a, b}, 2/4 = 0.5 is not below, one top hit meets 1, so kept.
        boolean isFilter = hitOriginTermSet.size() / (double) totalOriginTermNum < mNeededPercentage ||
                hitTopkTermNum < needHitNumInTopk;
        if (!isFilter) {
            DmpLog.debug(TAG, "doc id = " + combineDocInfo.getDocId() + "\n" + "hitOriginTermSet = " + hitOriginTermSet);
        }
        return isFilter;
    }

    @Override
    public boolean filter(CombineDocInfo combineDocInfo) {
        // Documents whose summed weight reaches 512000 are kept without any term checks.
        if (combineDocInfo.sumWeights() >= 512000.0) {
            return false;
        }
        List<BaseRecallStrategy> recallStrategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        // 只对倒排召回策略使用该过滤器
        List<Short> fieldList = combineDocInfo.getFieldTypes();
        // Types index the strategy list directly; true is returned when no inverted-index type
        // passes, including when the document has none.
        for (short type : fieldList) {
            BaseRecallStrategy recallStrategy = recallStrategies.get(type);
            if (recallStrategy instanceof AbstractInvRecallStrategy && !filterOnStrategy(combineDocInfo, type)) {
                return false;
            }
        }
        return true;
    }
}
