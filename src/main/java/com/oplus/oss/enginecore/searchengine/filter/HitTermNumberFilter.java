/*
 * Drops documents whose DefaultRecallStrategy hits cover too small a share of the query's distinct
 * origin words, unless a rewrite word was hit. Options arrive as JSON and are read into Param. The
 * first filter call lazily builds, from the request context, each default strategy's term list,
 * its origin-word set and its rewrite-word set, keyed by position in the strategy list. Each call
 * also recomputes whether all of the document's recall types are default ones. filterOnStrategy
 * decodes the hit bit array and counts origin words in a shared set that it clears after use.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.HashSet;
import java.util.List;

public class HitTermNumberFilter implements IFilter {
    private static final String TAG = "HitTermNumberFilter";

    /**
     * Stays -1 until lateInit finds a DefaultRecallStrategy; once set, the tables are not rebuilt.
     */
    private short mDefaultRecallIndex = -1;
    private SparseArray<List<QueryTermInfo>> mRequestTerms;
    // DefaultRecallStrategy对应的rewrite词集合 如果命中其中的rewrite词则不过滤
    private SparseArray<HashSet<String>> mRewriteQuerySet;
    /**
     * Distinct origin words per strategy index, the denominator of the hit ratio.
     */
    private SparseArray<HashSet<String>> mTerms;
    /**
     * Scratch set reused across calls; each path that fills it clears it before returning.
     */
    private HashSet<String> mHitOriginTermSet = new HashSet<>();
    private Param mParam;
    /**
     * Recomputed for every document in lateInit.
     */
    private boolean mOnlyPostingRecall = true;

    public static boolean isBitSetOnlyAtPos(byte b, int pos) {
        if (pos < 0 || pos > 7) {
            throw new IllegalArgumentException("pos must be between 0 and 7");
        }
        // The byte is masked to unsigned, so (byte) 0x80 with pos 7 compares 128 == 128 and
        // matches; any second set bit fails.
        int maxValue = 1 << pos; // 2^pos
        return (b & 0xFF) == maxValue;
    }

    public static boolean isBitSetOnlyAtPos(int b, int pos) {
        if (pos < 0 || pos > 31) {
            throw new IllegalArgumentException("pos must be between 0 and 32");
        }
        // pos 31 gives 1 << 31 == Integer.MIN_VALUE, so only that value matches there.
        int maxValue = 1 << pos; // 2^pos
        return b == maxValue;
    }

    /**
     * Gson maps the JSON keys onto these fields; an omitted key leaves false or 0.0, and a percent
     * of 0.0 never drops on ratio because the ratio is never negative.
     */
    public static class Param {
        @SerializedName("filterOnlyDefaultRecall")
        boolean mFilterOnlyDefaultRecall;

        public void setFilterOnlyDefaultRecall(boolean filterOnlyDefaultRecall) {
            mFilterOnlyDefaultRecall = filterOnlyDefaultRecall;
        }

        public void setFilterPercent(double filterPercent) {
            mFilterPercent = filterPercent;
        }

        @SerializedName("filterPercent")
        double mFilterPercent;
    }

    public HitTermNumberFilter(String filterName, String filterParams) {
        mParam = GsonHelper.fromJson(filterParams, Param.class);
    }

    /**
     * @return true的话过滤: 命中原词比例低于阈值
     */
    private boolean filterOnStrategy(CombineDocInfo combineDocInfo, short type) {
        // Returns true to drop; a document with no hit bits for this type is dropped.
        byte[] tids = combineDocInfo.getBytesOf(type);
        if (tids == null || tids.length == 0) {
            DmpLog.debug(TAG, "hitTerms is null or empty");
            return true;
        }

        // Each set bit position is used as an index into this type's term list.
        List<Integer> setBitIds = BitArrayUtils.getSetBits(tids);
        for (Integer id : setBitIds) {
            QueryTermInfo curTerm = mRequestTerms.get(type).get(id);
            // 短路逻辑 只要命中rewrite词即返回false
            if (mRewriteQuerySet.get(type).contains(curTerm.getWord())) {
                DmpLog.debug(TAG, "hit rewrite query [" + curTerm.getWord() + "], do not filter");
                // Cleared before this early exit so words counted so far do not carry into the
                // next document.
                mHitOriginTermSet.clear();
                return false;
            }
            if (curTerm.getIsSynTerm()) {
                mHitOriginTermSet.add(curTerm.getOriWord());
            } else {
                mHitOriginTermSet.add(curTerm.getWord());
            }
        }

        int hitNum = mHitOriginTermSet.size();
        mHitOriginTermSet.clear();
        DmpLog.debug(TAG,
                "hitNum = " + hitNum
                        + " ;total terms size = "
                        + mTerms.get(type).size());
        // Example: 3 origin words, percent 0.5; hits on a and a synonym of a give 1/3 ≈ 0.33,
        // below 0.5, so dropped.
        return ((double) hitNum) / ((double) mTerms.get(type).size()) < mParam.mFilterPercent;
    }

    private void lateInit(CombineDocInfo combineDocInfo) {
        // Reset per document; it stays true only when every field type of the document maps to a
        // DefaultRecallStrategy.
        mOnlyPostingRecall = true;
        List<Short> fieldList = combineDocInfo.getFieldTypes();
        List<BaseRecallStrategy> strategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        for (short type : fieldList) {
            BaseRecallStrategy strategy = strategies.get(type);
            if (!(strategy instanceof DefaultRecallStrategy)) {
                mOnlyPostingRecall = false;
                break;
            }
        }

        // This runs once; the loop does not break, so each default strategy gets tables and
        // mDefaultRecallIndex ends at the last one. Keys are list positions i, matching filter's
        // strategies.get(type).
        if (mDefaultRecallIndex == -1) {
            for (int i = 0; i < strategies.size(); i++) {
                BaseRecallStrategy strategy = strategies.get(i);
                if (strategy instanceof DefaultRecallStrategy) {
                    mDefaultRecallIndex = (short) i;

                    if (mRequestTerms == null) {
                        mRequestTerms = new SparseArray<>();
                    }
                    List<QueryTermInfo> terms = ((DefaultRecallStrategy) strategy).getTerms();
                    mRequestTerms.put(i, terms);

                    List<QueryTermInfo> sTerms = mRequestTerms.get(i);
                    if (mTerms == null) {
                        mTerms = new SparseArray<>();
                    }
                    HashSet<String> set = new HashSet<>();
                    for (QueryTermInfo s : sTerms) {
                        if (s.getIsSynTerm()) {
                            // 只保存同义词对应的原词 不保存实际的同义词
                            set.add(s.getOriWord());
                        } else {
                            set.add(s.getWord());
                        }
                    }
                    mTerms.put(i, set);

                    if (mRewriteQuerySet == null) {
                        mRewriteQuerySet = new SparseArray<>();
                    }
                    set = new HashSet<>();
                    for (QueryTermInfo s : sTerms) {
                        if (s.isRewriteQuery()) {
                            set.add(s.getWord());
                        }
                    }
                    mRewriteQuerySet.put(i, set);

                }
            }
        }
    }

    @Override
    public boolean filter(CombineDocInfo combineDocInfo) {
        // lateInit runs first so the tables and index exist before the check below.
        lateInit(combineDocInfo);

        if (mDefaultRecallIndex == -1) {
            throw new IllegalRequestArgumentException("use hit term number filter, but do not have DefaultRecallStrategy",
                    2);
        }

        // With filterOnlyDefaultRecall set, a document also recalled by a non-default strategy is
        // kept unchecked.
        if (mParam.mFilterOnlyDefaultRecall && !mOnlyPostingRecall) {
            DmpLog.debug(TAG, "do not filter: filterOnlyDefaultRecall = true and isBitSetOnlyAtPos is false");
            return false;
        }

        List<Short> fieldList = combineDocInfo.getFieldTypes();
        List<BaseRecallStrategy> strategies = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        // Keeps on the first default type that passes; otherwise true, which also drops a document
        // with no default types when the option is off.
        for (Short type : fieldList) {
            BaseRecallStrategy bs = strategies.get(type);
            if (bs instanceof DefaultRecallStrategy && !filterOnStrategy(combineDocInfo, type)) {
                return false;
            }
        }

        return true;
    }
}
