package com.search.queryparser;

import com.search.queryparser.base.PreProcessedQuery;
import com.search.queryparser.base.ScoreFormula;
import com.search.queryparser.base.SyntaxRequest;
import com.search.queryparser.strategy.CustomStrategyDescription;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.utils.TimeRangeList;

import java.io.Serializable;
import java.util.List;

/**
 * Query information for the input parser.
 */
public class Query implements Serializable {

    /**
     * List of query segment.
     */
    private List<QueryTermInfo> terms;

    /**
     * Ruler strategy description.
     */
    private CustomStrategyDescription desc;

    private PreProcessedQuery mPreProcessedQuery;

    private ScoreFormula mScoreFormula;

    /**
     * Get strategy description.
     *
     * @return strategy description
     */
    public CustomStrategyDescription getDesc() {
        return desc;
    }

    /**
     * Query segment expression.
     */
    private String expression;
    public SyntaxRequest.SearchStrategy searchStrategy;

    /**
     * Get query expression.
     *
     * @return query expression
     */
    public String getExpression() {
        return expression;
    }

    public PreProcessedQuery getPreProcessedQuery() {
        return mPreProcessedQuery;
    }

    public ScoreFormula getScoreFormula() {
        return mScoreFormula;
    }

    public SyntaxRequest.SearchStrategy getSearchStrategy() {
        return this.searchStrategy;
    }

    /**
     * Get query segment list.
     *
     * @return query segment list
     */
    public List<QueryTermInfo> getTerms() {
        return terms;
    }

    /**
     * Time ranges of query.
     */
    private TimeRangeList timeRanges;

    /**
     * Get time range list.
     *
     * @return time range list
     */
    public TimeRangeList getTimeRanges() {
        return timeRanges;
    }

    /**
     * Set strategy description.
     *
     * @param desc strategy description
     */
    public void setDesc(CustomStrategyDescription desc) {
        this.desc = desc;
    }

    /**
     * Set query expression.
     *
     * @param expression query expression
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setPreProcessedQuery(PreProcessedQuery query) {
        this.mPreProcessedQuery = query;
    }

    public void setScoreFormula(ScoreFormula scoreFormula) {
        this.mScoreFormula = scoreFormula;
    }

    public void setSearchStrategy(SyntaxRequest.SearchStrategy searchStrategy) {
        this.searchStrategy = searchStrategy;
    }

    /**
     * Set query segment list.
     *
     * @param terms query segment list
     */
    public void setTerms(List<QueryTermInfo> terms) {
        // Null or empty input leaves the previous terms in place.
        if (terms == null || terms.size() == 0) {
            return;
        }
        // The caller's list itself is kept, and its synonym terms are changed in place below.
        this.terms = terms;
        for (QueryTermInfo queryTermInfo : terms) {
            if (!queryTermInfo.getIsSynTerm()) {
                continue;
            }
            // Links each synonym term to the position of the term with its original word and the
            // same field. For example, with ["car" field 1, synonym "auto" of "car" field 1], the
            // synonym's original term ID becomes 0.
            for (int i = 0; i < this.terms.size(); ++i) {
                QueryTermInfo temp = this.terms.get(i);
                // If several terms match, the last index wins. If none match, the ID is not set.
                if (temp.getWord().equals(queryTermInfo.getOriWord())
                        && temp.getFieldID() == queryTermInfo.getFieldID()) {
                    queryTermInfo.setOriginalTermID(i);
                }
            }
        }
    }

    /**
     * Set time range list.
     *
     * @param timeRanges time range list
     */
    public void setTimeRanges(TimeRangeList timeRanges) {
        this.timeRanges = timeRanges;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder("QueryTermInfo {");
        if (this.terms != null) {
            int size = this.terms.size();
            for (int i = 0; i < size; ++i) {
                QueryTermInfo queryTermInfo = this.terms.get(i);
                ret.append(queryTermInfo.toString());
            }
            // The expression is printed only when terms are set.
            ret.append("\nExpression :[").append(this.expression).append(']');
        }
        // Time ranges are printed only when the list is non-empty.
        if (this.timeRanges != null
                && !this.timeRanges.getDateRangeList().isEmpty()) {
            ret.append("\n" + this.timeRanges.toString() + "\n");
        }
        return ret.append("\n}").toString();
    }


}
