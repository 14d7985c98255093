/*
 * Scores postings from idf, field weight and a term-type ratio, and orders combined documents by
 * score. Constructors read the index from the current search context and size a per-field cache of
 * term-count records, so a context must be bound in SearchContextHolder. Before scoring, setWeight
 * must supply idf and field weights, and initTotalBoost or the terms constructor must supply the
 * query terms. scoreSingleDoc scores one posting, scoreDuringMerge adds two such scores, and
 * scoreFinal scales a document's weight by how many query terms it matched.
 */
package com.oplus.oss.enginecore.searchengine.scorer;

import com.oplus.oss.common.exception.NotFoundException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.mergeengine.ScoreState;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.enginecore.searchengine.utils.RatioUtils;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.Comparator;
import java.util.List;

public class TfIdfScorer implements Scorer, ISorter {

    public static final String OLD_NAME = "BasicScoreSorter";
    private static final String TAG = "TfIdfScorer";

    protected String mType;
    private boolean mIsInitTotalBoost = false;
    private double mTotalBoost;
    /**
     * Indexed by field id; scoreSingleDoc fills entries lazily from DatabaseManager and reuses
     * them for later postings.
     */
    protected RecordCursor[] mFieldTermBriefArray;
    protected int mResID;
    protected int mTotalTermNum;
    protected ScoreState mWeight;
    protected String mFieldName;
    private List<QueryTermInfo> mTerms;

    public TfIdfScorer(String name, String type) {
        this();
        mFieldName = name;
        mType = type;
    }

    /**
     * Returns a scorer without field name, type or terms; like every constructor, it reads the
     * current search context.
     */
    public Scorer newInstance() {
        return newTfIdfScorer();
    }

    public TfIdfScorer newTfIdfScorer() {
        return new TfIdfScorer();
    }

    public TfIdfScorer(List<QueryTermInfo> terms) {
        init();
        mTerms = terms;
    }

    public TfIdfScorer() {
        init();
    }

    private void init() {
        SearchContext searchContext = SearchContextHolder.getContext();
        String index = searchContext.getSyntaxRequest().getIndex();
        mResID = ConfigManager.getInstance().getResourceId(index);
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(mResID);
        if (indexConfig == null) {
            String message = "IndexConfig is null for resID: " + mResID;
            DmpLog.error(TAG, message);
            throw new InternalSearchException(message, 102);
        }
        mFieldTermBriefArray = new RecordCursor[indexConfig.getFieldConfigArray().size()];
    }

    /**
     * Share of the total boost covered by the given term indexes; e.g. terms (boost 2, weight 1)
     * and (1, 3) give a total of 5, so subList [1] scores 3/5 = 0.6. Requires initTotalBoost
     * first.
     */
    public double coordinate(int[] subList) {
        double score = 0.0;
        for (int i : subList) {
            score = score + (mTerms.get(i).getBoost() *
                    mTerms.get(i).getTermWeight());
        }
        return score / mTotalBoost;
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        // Orders ascending by score.
        return Comparator.comparingDouble(CombineDocInfo::getScore);
    }

    public ScoreState getWeight() {
        return mWeight;
    }

    /**
     * mTotalTermNum comes from the given list, but the boost sum uses mTerms, which keeps terms
     * passed to the constructor when present.
     */
    public void initTotalBoost(List<QueryTermInfo> queryTerms) {
        mTotalTermNum = queryTerms.size();
        if (mTotalTermNum == 0) {
            DmpLog.error(TAG, "total term num should not be 0");
            throw new IllegalRequestArgumentException("total term num should not be 0", 2);
        }

        mTotalBoost = 0;
        if (mTerms == null) {
            mTerms = queryTerms;
        }
        for (int index = 0; index < mTerms.size(); ++index) {
            mTotalBoost = mTotalBoost + (mTerms.get(index).getBoost() *
                    mTerms.get(index).getTermWeight());
        }
        mIsInitTotalBoost = true;
    }

    public boolean isInitTotalBoost() {
        return mIsInitTotalBoost;
    }

    @Override
    public <T> double scoreDuringMerge(T item1, T item2) {
        TermIdPostings reader1 = (TermIdPostings) item1;
        TermIdPostings reader2 = (TermIdPostings) item2;
        double score1 = reader1.getRatio();
        double score2 = reader2.getRatio();
        // -1.0 means the posting has no stored ratio, so its score is computed from scratch.
        if (score1 == -1.0) {
            score1 = scoreSingleDoc(reader1);
        }
        if (score2 == -1.0) {
            score2 = scoreSingleDoc(reader2);
        }
        return score1 + score2;
    }

    /**
     * Scales the document weight by RatioUtils.divide of its payload count over the term count set
     * by initTotalBoost or setTotalTermNum.
     */
    @Override
    public double scoreFinal(DocFeature docFeature) {
        return docFeature.getWeight() *
                RatioUtils.divide(docFeature.getPayloadCount(), mTotalTermNum);
    }

    @Override
    public <T> double scoreSingleDoc(T arg) {
        TermIdPostings reader = (TermIdPostings) arg;
        // A stored ratio short-circuits the computation.
        if (reader.getRatio() != -1.0) {
            return reader.getRatio();
        }
        int termID = reader.getTermId();
        int docCount = reader.getDocCount();
        // Throws unless the posting hits at most one term; the field id also indexes the record
        // cache.
        short fieldId = reader.getFieldId(mTerms);
        double payLoad = RatioUtils.sqrt(docCount);
        double idf = mWeight.getIdf(termID);
        double fieldWeight = mWeight.getFieldWeight(fieldId);
        RecordCursor brief = mFieldTermBriefArray[fieldId];
        // The first use of a field loads its record once; a missing record aborts with code 25.
        if (brief == null) {
            brief = DatabaseManager.getInstance().getRecord(
                    mResID, fieldId);
            if (brief == null) {
                String message = String.format("field[%d] get field terms num brief fail", fieldId);
                throw new InternalSearchException(message, 25);
            }
            mFieldTermBriefArray[fieldId] = brief;
        }
        int total = 0;
        // A segment count missing from the record leaves total at 0.
        try {
            total = brief.getInt(reader.getSegmentCount());
        } catch (NotFoundException ignored) {
        }
        // Term-type ratio for this index, looked up by the type of the hit term.
        double queryWeight = RatioUtils.getTermRatio(
                SearchContextHolder.getContext().getSyntaxRequest().getIndex(),
                mTerms.get(termID).getmTermType());
        // Score = RatioUtils.sqrt of doc count × idf squared × computeWeight(total, fieldWeight) ×
        // term-type ratio.
        return payLoad * Math.pow(idf, 2) *
                RatioUtils.computeWeight(total, fieldWeight) * queryWeight;
    }

    public void setTotalTermNum(int totalTermNum) {
        this.mTotalTermNum = totalTermNum;
    }

    @Override
    public void setWeight(ScoreState weight) {
        this.mWeight = weight;
    }
}
