/*
 * Splits the query into terms and turns each term into two copies: one for its own field and one
 * for that field with a _PinYin suffix. All the copies are then joined with an OR field analyzer.
 * doStrategy rejects a blank keyword or an empty split with a SegmentException and replaces an
 * all-stop-word split with the whole keyword. It then builds the doubled list in the newTermList
 * field and generates the expression from that list.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.RelationAnalyzer.IRelationAnalyzer;
import com.search.queryparser.RelationAnalyzer.UnionRelationAnalyzer;
import com.search.queryparser.exception.SegmentException;
import com.search.queryparser.fieldAnalyzer.OrAnalyzer;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SplitAndExtendsPinYinSearchStrategy extends BaseStrategy {
    private static final String TAG = "SplitAndExtendsPinYinSearchStrategy";
    /**
     * Subclasses replace this union analyzer with an intersection one.
     */
    protected IRelationAnalyzer termRelationAnalyzer = new UnionRelationAnalyzer();
    /**
     * Rebuilt by every addPinYinTerm call and read by doStrategy right after it, so this is
     * per-call state held on the instance.
     */
    private TermList newTermList;

    private TermList.TermInfo addTerm(TermList.TermInfo term, String field) {
        return addTerm(term, field, true);
    }

    /**
     * Appends to newTermList, so addPinYinTerm must have created that list first. The field and
     * the flag are set on the clone, and the clone is returned.
     */
    private TermList.TermInfo addTerm(TermList.TermInfo term, String field, boolean isOriTerm) {
        TermList.TermInfo newTerm = term.clone();
        newTerm.setField(field);
        newTerm.setOriTerm(isOriTerm);
        newTermList.addQueryTerm(newTerm);
        return newTerm;
    }

    public SplitAndExtendsPinYinSearchStrategy(String filedName, Double boost) {
        this.filedName = filedName;
        this.boost = boost;
        this.textParserName = "Default";
        OrAnalyzer analyzer = new OrAnalyzer();
        this.fieldAnalyzer = analyzer;
        this.command = "COMMAND_SETTING_QUERY";
        setFieldAnalyzer(analyzer);
    }

    private void addPinYinTerm(TermList termList) {
        newTermList = new TermList();
        List<TermList.TermInfo> termInfoList = termList.getTerms();
        List<TermList.TermInfo> termInfoListWithPinYin = new ArrayList<>();
        for (int i = 0; i < termInfoList.size(); i++) {
            TermList.TermInfo currentTerm = termInfoList.get(i);
            String currentTermField = currentTerm.getField();
            TermList.TermInfo currentTermCopy = addTerm(currentTerm, currentTermField, currentTerm.isOriTerm());
            // Example: a term wifi in field title yields wifi in title followed by wifi in
            // title_PinYin, and both copies keep the term's isOriTerm flag.
            TermList.TermInfo currentTermPinYinCopy = addTerm(currentTerm, currentTermField + "_PinYin", currentTerm.isOriTerm());
            termInfoListWithPinYin.add(currentTermCopy);
            termInfoListWithPinYin.add(currentTermPinYinCopy);
        }
    }

    public TermList doStrategy(String input, Bundle environment) {

        String keyword = environment.getString("keyword");
        // Error code 11 covers a null keyword, an empty one, and one made only of spaces.
        if (TextUtils.isEmpty(keyword) || TextUtils.removeSpace(keyword).isEmpty()) {
            QpLog.i(TAG, "keyword is null or empty!");
            throw new SegmentException("TAG = " + TAG + ";keyword after removeSpace is null!", 11);
        }

        TermList termList = tokenize(input, environment);
        if (termList == null || termList.getTerms().size() == 0) {
            QpLog.i(TAG, String.format("input keyword[%s] parsed of searchStrategy[%s] term list is empty.", (new Object[]{environment.get("keyword"), SplitAndIntersectionSearchStrategy.class.getSimpleName()})));
            // Error code 31 is raised when tokenize yields no terms.
            throw new SegmentException("TAG = " + TAG + "; segment result is null!", 31);
        }

        if (StrategyUtils.isAllInnerStopWords(termList)) {
            termList = new TermList();
            // The fallback term is the raw keyword from env, placed at position 0 in this
            // strategy's field with weight 6.9.
            termList.addTerm(keyword, 0, filedName, 6.9);
        }

        int offset = environment.getInt("offset");
        addPinYinTerm(termList);
        if (newTermList == null) {
            QpLog.e(TAG,"newTermList is null after addPinYinTerm");
            return null;
        }
        String expression = this.generateExpression(newTermList, offset);
        if (expression == null) {
            QpLog.e(TAG, QpLog.PII(String.format("input keyword[%s] parsed of searchStrategy[%s] term list is NOT empty. but expression is NULL", (new Object[]{environment.get("keyword"), SplitAndIntersectionSearchStrategy.class.getSimpleName()}))));
            return null;
        } else {
            newTermList.setExpression(expression);
            return newTermList;
        }
    }

    /**
     * Generate expression by fieldAnalyzer
     */
    public String generateExpression(TermList termList, int boostValue) {
        return this.fieldAnalyzer.analyse(termList.getTerms(), boostValue);
    }
}
