/*
 * Recalls documents from an inverted index using query terms and a boolean expression, then gives
 * each recalled document a final score. Terms and the expression come from one of three places:
 * the list constructor, a JSON Params string (which also installs a TfIdf scorer), or, for "ai"
 * searches where both are unset, AISearchQueryParser at recall time. recall() checks the terms
 * against the index's search field configs and, in syntax state, checks the preprocessed query's
 * blacklist flag. It then builds a merge tree through BinaryMergeTreeMaker and writes one
 * scoreFinal value per document into the result. Field IDs are written onto each term at
 * construction and written again during validation.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.eventtrack.AIAskEvent;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.mergeengine.BinaryMergeTreeMaker;
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTree;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.scorer.TfIdfScorer;
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchQueryParser;
import com.search.queryparser.Query;
import com.search.queryparser.base.PreProcessedQuery;
import com.search.queryparser.base.SyntaxRequest;
import com.search.queryparser.strategy.CustomStrategyDescription;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.utils.TimeRangeList;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

@Keep
public class DefaultRecallStrategy extends AbstractInvRecallStrategy {
    private static final String TAG = "DefaultRecallStrategy";
    /**
     * Set by the AI query parse or by its setter, and read only by needRecall, for the blacklist
     * check when the context is in syntax state.
     */
    private PreProcessedQuery mPreProcessedQuery;
    /**
     * Nothing in this class reads this value; it is only stored and returned through its setter
     * and getter.
     */
    private SyntaxRequest.SearchStrategy mSearchStrategy;
    /**
     * Filled from the parsed query's description during the AI parse path; this class never reads
     * it.
     */
    private CustomStrategyDescription mStrategyDescription;
    private TimeRangeList mTimeFilter;

    /**
     * JSON shape that GsonHelper reads in the string constructor; each member is mapped by its
     * SerializedName key.
     */
    @Keep
    public static class Params {

        @SerializedName("expr")
        private String mExpr;

        @SerializedName("invertedRecallScorer")
        private String mInvertedRecallScorer;

        /**
         * Each entry is converted to a QueryTermInfo through transToQueryTermInfo before it
         * becomes one of the strategy's terms.
         */
        @SerializedName("terms")
        private List<Term> mTerms;

        /**
         * When a key is missing from the JSON, the boxed fields (boost, synonym, wordWeight) stay
         * null, while freq defaults to 0 and rewriteQuery to false.
         */
        public static class Term {

            @SerializedName("boost")
            private Double boost;
            @SerializedName("field")
            private String field;
            @SerializedName("freq")
            private int freq;
            @SerializedName("isRewriteQuery")
            private boolean rewriteQuery;
            @SerializedName("isSynonym")
            private Boolean synonym;
            @SerializedName("matchPattern")
            private String matchPattern;
            @SerializedName("word")
            private String word;
            @SerializedName("wordWeight")
            private Double wordWeight;

            public Term() {
            }

            /**
             * Gives neutral defaults: boost and weight 1.0, frequency 1, not a synonym, not a
             * rewritten query.
             */
            public Term(String word, String field, String matchPattern) {
                this.field = field;
                this.word = word;
                this.matchPattern = matchPattern;
                boost = 1.0d;
                wordWeight = boost;
                freq = 1;
                synonym = Boolean.FALSE;
                rewriteQuery = false;
            }

            public Double getBoost() {
                return this.boost;
            }

            public String getField() {
                return this.field;
            }

            public int getFreq() {
                return this.freq;
            }

            public boolean isRewriteQuery() {
                return this.rewriteQuery;
            }

            public String getMatchPattern() {
                return this.matchPattern;
            }

            public String getWord() {
                return this.word;
            }

            public Double getWordWeight() {
                return this.wordWeight;
            }

            public Boolean getSynonym() {
                return this.synonym;
            }
        }

        /**
         * Returns the same value as getInvertedRecallScorer; the string constructor uses it to
         * choose the scorer.
         */
        public static String extractScorer(Params params) {
            return params.mInvertedRecallScorer;
        }

        public String getExpr() {
            return this.mExpr;
        }

        public String getInvertedRecallScorer() {
            return this.mInvertedRecallScorer;
        }

        public List<Term> getTerms() {
            return this.mTerms;
        }

        public void setExpr(String expr) {
            this.mExpr = expr;
        }

        public void setInvertedRecallScorer(String invertedRecallScorer) {
            this.mInvertedRecallScorer = invertedRecallScorer;
        }

        public void setTerms(List<Term> terms) {
            this.mTerms = terms;
        }
    }

    /**
     * Does not create a scorer; recall builds a TfIdfScorer on its first call. parseExpression
     * must follow setExpression, and initFieldId needs a context with a syntax request held in
     * SearchContextHolder.
     */
    public DefaultRecallStrategy(List<QueryTermInfo> list, String str) {
        setMaker(new BinaryMergeTreeMaker(this, true));
        setTerms(list);
        setExpression(str);
        parseExpression();
        initFieldId();
    }

    // For AI searches without preset terms and expression, parse them from the query.
    private void doQueryParseIfNeed(SearchContext searchContext) {
        // A preset term list or expression wins, and the query is not parsed again.
        if (getTerms() != null || getExpression() != null) {
            return;
        }
        if ("ai".equals(searchContext.getSearchType())) {
            // If the parser returns null, terms stay null, so invalidTerms fails, needRecall
            // returns false and recall returns an empty list.
            Query parseQuery = AISearchQueryParser.parseQuery(searchContext, null);
            if (parseQuery != null) {
                setTerms(parseQuery.getTerms());
                setExpression(parseQuery.getExpression());
                // Runs after setExpression so that the parsed form matches the newly set
                // expression.
                parseExpression();
                setPreProcessedQuery(parseQuery.getPreProcessedQuery());
                setStrategyDescription(parseQuery.getDesc());
            }
        }
    }

    /**
     * Finds the index config from the request held in SearchContextHolder, not from any passed-in
     * context, and sets each term's field ID. When terms are null it does nothing.
     */
    private void initFieldId() {
        if (getTerms() != null) {
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(OSSConfig.getInstance().getResourceId(SearchContextHolder.getContext().getSyntaxRequest().getIndex()));
            for (int i = 0; i < getTerms().size(); i++) {
                QueryTermInfo queryTermInfo = getTerms().get(i);
                queryTermInfo.setFieldID(indexConfig.getSearchFieldId(queryTermInfo.getField()));
            }
        }
    }

    /**
     * The scorer reads the current terms, so setTerms must run first; initTotalBoost is given the
     * same list.
     */
    private void initScorer() {
        setScorer(new TfIdfScorer(getTerms()));
        ((TfIdfScorer) getScorer()).initTotalBoost(getTerms());
    }

    /**
     * Checks in a fixed order and reports only the first rule that fails: empty word, freq <= 0,
     * boost <= 0, weight <= 0, a matchType other than "precise", then a field not found in the
     * list. For example, a term with an empty word and freq 0 logs only the empty-word error.
     */
    private boolean invalidTerm(QueryTermInfo queryTermInfo, List<SearchFieldConfig> list) {
        if (TextUtils.isEmpty(queryTermInfo.getWord())) {
            DmpLog.error(TAG, "term word can not be null");
            return true;
        } else if (queryTermInfo.getFreq() <= 0) {
            DmpLog.error(TAG, "term Freq must be greater than zero");
            return true;
        } else if (queryTermInfo.getBoost() <= 0.0d) {
            DmpLog.error(TAG, "term boost must be greater than zero");
            return true;
        } else if (queryTermInfo.getTermWeight() <= 0.0d) {
            DmpLog.error(TAG, "term weight must be greater than zero");
            return true;
        } else if (!queryTermInfo.getMatchType().equals("precise")) {
            DmpLog.error(TAG, "term matchType can not be supported");
            return true;
        } else {
            for (SearchFieldConfig searchFieldConfig : list) {
                // "__unused_field__" is accepted only inside the loop, so with an empty
                // field-config list even that field is rejected.
                if (searchFieldConfig.mFieldName.equals(queryTermInfo.getField()) || "__unused_field__".equals(queryTermInfo.getField())) {
                    return false;
                }
            }
            DmpLog.error(TAG, String.format("term field[%s] not legal", queryTermInfo.getField()));
            return true;
        }
    }

    /**
     * Returns true when terms are null or any term is invalid. Along the way it rewrites each
     * valid term's field ID from the context's index config.
     */
    private boolean invalidTerms(SearchContext searchContext) {
        int i;
        if (getTerms() == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("terms is null,keyword length : ");
            // A null context, a null request or an empty keyword is logged as length 0. Only the
            // length is logged, never the keyword text.
            if (searchContext == null || searchContext.getSyntaxRequest() == null || TextUtils.isEmpty(searchContext.getSyntaxRequest().getKeyword())) {
                i = 0;
            } else {
                i = searchContext.getSyntaxRequest().getKeyword().length();
            }
            sb.append(i);
            DmpLog.error(TAG, sb.toString());
            return true;
        }
        IndexConfig indexConfig = searchContext.getIndexConfig();
        List<SearchFieldConfig> searchFieldConfigs = indexConfig.getSearchFieldConfigs();
        // Stops at the first invalid term. Terms before it have already had their field IDs
        // rewritten, and the log reports the failing index, such as term[2].
        for (int termIndex = 0; termIndex < getTerms().size(); termIndex++) {
            QueryTermInfo queryTermInfo = getTerms().get(termIndex);
            if (invalidTerm(queryTermInfo, searchFieldConfigs)) {
                DmpLog.error(TAG, String.format("term[%d] is not legal", Integer.valueOf(termIndex)));
                return true;
            }
            // Uses the passed context's index config, which can differ from the holder-based one
            // that initFieldId used.
            queryTermInfo.setFieldID(indexConfig.getSearchFieldId(queryTermInfo.getField()));
        }
        return false;
    }

    /**
     * Each rejection sends its own no-result reason to AIAskEvent. Expression and term validity
     * come first, then each term's checks, and the blacklist is checked only in syntax state when
     * a preprocessed query exists.
     */
    private boolean needRecall(SearchContext searchContext) {
        if (!isTermAndExpressionValid(searchContext)) {
            AIAskEvent.Companion.traceNoResultReason("termAndExpressionIllegal", "terms and expressions invalid", "");
            DmpLog.error(TAG, "express or terms is invalid");
            return false;
        } else if (invalidTerms(searchContext)) {
            AIAskEvent.Companion.traceNoResultReason("termIllegal", "terms invalid", "");
            return false;
        } else if (!searchContext.isSyntaxState()) {
            return true;
        } else {
            PreProcessedQuery pre_query = getPreProcessedQuery();
            if (pre_query == null) {
                return true;
            }
            if (!pre_query.isInBlackList()) {
                return true;
            }
            AIAskEvent.Companion.traceNoResultReason("termInBlackList", "terms in black list", "");
            DmpLog.info(TAG, "query hit black list");
            return false;
        }
    }

    public PreProcessedQuery getPreProcessedQuery() {
        return this.mPreProcessedQuery;
    }

    /**
     * Returns the same scorer as getScorer.
     */
    public Scorer getScoreSorter() {
        return getScorer();
    }

    public SyntaxRequest.SearchStrategy getSearchStrategy() {
        return this.mSearchStrategy;
    }

    public CustomStrategyDescription getStrategyDescription() {
        return this.mStrategyDescription;
    }

    public TimeRangeList getTimeFilter() {
        return this.mTimeFilter;
    }

    @Override
    public ResultList recall(SearchContext searchContext) {
        // May fill terms and the expression for AI searches, so it must run before validation.
        doQueryParseIfNeed(searchContext);
        if (!needRecall(searchContext)) {
            return ResultList.createEmptyResultList();
        }
        Scorer scoreSorter = getScorer();
        // Null for strategies built from a term list; the scorer is created on first use and then
        // reused on later calls.
        if (scoreSorter == null) {
            initScorer();
            scoreSorter = getScorer();
        }
        MergeTree<ResultList> build = getMaker().build(searchContext, scoreSorter);
        // A failed tree build returns null, not the empty list that the validation failures
        // return.
        if (build == null) {
            DmpLog.error(TAG, "expression [" + searchContext.getExpression().toString() + "] create merge tree is null.");
            return null;
        }
        ResultList result = build.getResult();
        if (result != null) {
            result.setRecallType(this.type);
            if (scoreSorter != null) {
                Iterator<DocFeature> it = result.iterator();
                int i = 0;
                // One score per document, stored in iteration order; with three recalled
                // documents, scores[0] through scores[2] hold their scoreFinal values.
                double[] scores = new double[result.getLength()];
                while (it.hasNext()) {
                    scores[i] = scoreSorter.scoreFinal(it.next());
                    i++;
                }
                result.setScores(scores);
            }
        }
        return result;
    }

    public void setPreProcessedQuery(PreProcessedQuery preProcessedQuery) {
        this.mPreProcessedQuery = preProcessedQuery;
    }

    public void setSearchStrategy(SyntaxRequest.SearchStrategy searchStrategy) {
        this.mSearchStrategy = searchStrategy;
    }

    public void setStrategyDescription(CustomStrategyDescription customStrategyDescription) {
        this.mStrategyDescription = customStrategyDescription;
    }

    public void setTimeFilter(TimeRangeList timeRangeList) {
        this.mTimeFilter = timeRangeList;
    }

    /**
     * A null parse result, or a scorer name other than "TfIdf" or empty, throws
     * IllegalArgumentException. Terms are set before initScorer because the scorer reads them.
     */
    public DefaultRecallStrategy(String str) {
        Params params = GsonHelper.fromJson(str, Params.class);
        if (params != null) {
            setExpression(params.getExpr());
            setTerms(params.getTerms().stream().map(this::transToQueryTermInfo).collect(Collectors.toList()));
            parseExpression();
            // TextUtils.isEmpty treats both null and "" as empty, so a missing scorer key also
            // selects TfIdf.
            if ("TfIdf".equals(Params.extractScorer(params)) || TextUtils.isEmpty(Params.extractScorer(params))) {
                initScorer();
            } else {
                throw new IllegalArgumentException("unsupported inverted scorer, scorer = " + Params.extractScorer(params));
            }
            setMaker(new BinaryMergeTreeMaker(this, true));
            initFieldId();
        } else {
            throw new IllegalArgumentException("construct params is wrong! params = " + str);
        }
    }
}
