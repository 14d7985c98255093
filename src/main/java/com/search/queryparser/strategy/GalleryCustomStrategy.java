/*
 * Builds a gallery Query from a keyword. Time expressions are detected and stripped first; if
 * nothing else is left, the query becomes a single "all" term on fullsearch. Otherwise the
 * remainder is tokenized with NER info, and generateExpression writes a boolean expression of $n
 * placeholders over mainContent, location and ocr, with the three field branches joined by "|".
 * Every placeholder n is matched by one term appended to newTermList in the same order.
 * addPreProcessTerms relies on this lockstep when it numbers the time terms it appends from
 * newTermList's length.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;
import android.util.Pair;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.DASynTermInfo;
import com.search.dalib.NerEntity;
import com.search.queryparser.Query;
import com.search.queryparser.base.SyntaxRequest;
import com.search.queryparser.exception.SegmentException;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.textparser.TextParserProxy;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.RangeTimeDetector;
import com.search.queryparser.utils.TextUtils;
import com.search.queryparser.utils.TimeRangeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryCustomStrategy implements ICustomStrategy {

    private static final String TAG = "GalleryCustomStrategy";

    private static final int GALLERY_STRATEGY_ID = 1;

    /**
     * Applied to every term in tokenize and again to the final term list in addPreProcessTerms.
     */
    private static final double GALLERY_FIELD_BOOST = 0.5;

    private final String textParserName = "Default";
    private final String command = "COMMAND_ALBUM_QUERY";
    private final String Authority = "com.search.queryparser.index";
    private final String method = "custom";
    private final String DEFAULT = "default";
    private final String ENFORCED = "enforced";
    private final String EXPRESSION = "expression";
    private final String TERM_INDEX = "termIndex";
    private final String index = "gallery";
    private final String ENFORCED_FOLDER_FIELD = "folder";
    private final String DEFAULT_MAINCONTENT_FIELD = "mainContent";
    private final String DEFAULT_OCR_FIELD = "ocr";
    private final String NER_TIME_FIELD = "time";
    private final String ENFORCED_LOCATION_FIELD = "location";
    private final String matchType = "precise";

    /**
     * The order sets both the order of the "|" branches and the placeholder numbering, because
     * numbering runs on across fields.
     */
    private final String[] DEFAULT_FIELDS = new String[]{DEFAULT_MAINCONTENT_FIELD, ENFORCED_LOCATION_FIELD, DEFAULT_OCR_FIELD};
    private final String[] ENFORCED_FIELDS = new String[]{ENFORCED_LOCATION_FIELD};

    /**
     * Instance state that generateExpression replaces on each call and that the helpers and
     * addPreProcessTerms append to. Concurrent calls on one instance would share it.
     */
    private TermList newTermList;

    public GalleryCustomStrategy() {
    }

    @Override
    public Query doStrategy(String inputStr, Bundle bundle) {
        Query defaultQuery = new Query();
        defaultQuery.setTerms(new ArrayList<>());
        defaultQuery.setExpression("");

        String keyword = bundle.getString("keyword");

        // A keyword that is null, empty or only spaces throws SegmentException with code 11.
        if (TextUtils.isEmpty(keyword) || TextUtils.removeSpace(keyword).isEmpty()) {
            throw new SegmentException("TAG = GalleryCustomStrategy;keyword after removeSpace is null!", 11);
        }

        //时间检测
        TimeRangeList timeRangeList = RangeTimeDetector.getInstance().detect(keyword);
        if (timeRangeList.hasFilterConditions()) {
            // Time filters are set only when detected, and they stay on the query even if the
            // early "all" path below is taken.
            defaultQuery.setTimeRanges(timeRangeList);
        }

        // E.g. a keyword made only of a time phrase leaves nothing to tokenize. The query then
        // holds one "all" term, and the expression "$0" points to it.
        if (TextUtils.isEmpty(timeRangeList.getQueryAfterDeleteTime())) {
            timeRangeList.setQueryAfterDeleteTime("all");
            List<QueryTermInfo> termInfos = new ArrayList<>();
            QueryTermInfo queryTermInfo = new QueryTermInfo();
            queryTermInfo.setWord("all");
            queryTermInfo.setTermWeight(6.9);
            queryTermInfo.setBoost(1.0);
            queryTermInfo.setField("fullsearch");
            queryTermInfo.setFreq(1);
            queryTermInfo.setMatchType("precise");
            termInfos.add(queryTermInfo);
            defaultQuery.setExpression("$0");
            defaultQuery.setTerms(termInfos);
            QpLog.i(TAG, "key word after time detect is empty,useallinstead");
            return defaultQuery;
        } else {
            QpLog.i(TAG, "key word after time detect is " + timeRangeList.getQueryAfterDeleteTime());
            // The stripped keyword replaces "keyword" in the bundle that tokenize hands to the
            // parser.
            bundle.putString("keyword", timeRangeList.getQueryAfterDeleteTime());
        }

        TermList termList = tokenize(inputStr, bundle);

        if (termList == null || termList.getTerms().size() == 0) {
            // No terms after tokenizing throws SegmentException with code 31.
            throw new SegmentException("TAG = GalleryCustomStrategy;segment result is null!", 31);
        }

        //全部为内部停用词时，提前返回全搜索表达式
        if (StrategyUtils.isAllInnerStopWords(termList)) {
            // This path returns the StrategyUtils query directly. It skips expression building and
            // addPreProcessTerms, and the time ranges set on defaultQuery are not carried over.
            return StrategyUtils.getFullQuerySearchExpr(timeRangeList.getQueryAfterDeleteTime(), '&', Arrays.asList(DEFAULT_FIELDS));
        }

        // Offset 0 makes placeholders start at $0, which matches the first term that
        // generateExpression appends to newTermList.
        String expression = generateExpression(termList, 0);

        QpLog.d(TAG, "GalleryCustomStrategy's result : expression[" + expression + "]\n" + "termList[" + termList.toString() + "]}");

        if (newTermList == null) {
            return null;
        }

        // Time pre-process terms are appended after the main expression, with numbering continuing
        // from newTermList's current length.
        expression = addPreProcessTerms(timeRangeList, expression);

        defaultQuery.setTerms(newTermList.getQueryTermInfos());
        defaultQuery.setExpression(expression);
        return defaultQuery;
    }

    /**
     * Each term becomes $i, or ($i|$i+1) when it has a synonym, the synonym going in as a
     * non-original clone. Terms are joined by "&" and wrapped in parentheses. For terms [cat
     * (synonym kitty), park] starting at 3, the result is "(($3|$4)&$5)" with next index 6.
     * Returns null for an empty list.
     */
    private Pair<Integer, String> generateCommonFieldExpression(List<TermList.TermInfo> termInfos, int termIndex, String defaultField) {
        if (termInfos == null || termInfos.isEmpty()) {
            return null;
        }

        StringBuilder commonFieldExp = new StringBuilder();
        StringBuilder fieldExp = null;
        int index = termIndex;
        for (TermList.TermInfo termInfo : termInfos) {
            fieldExp = new StringBuilder();
            DASynTermInfo synTermInfo = termInfo.getSynTermInfo();
            if (synTermInfo != null) {
                addTerm(termInfo, defaultField);
                fieldExp.append("($").append(index);
                String word = synTermInfo.getTerm();
                TermList.TermInfo synTermInfo1 = termInfo.clone();
                synTermInfo1.setWord(word);
                synTermInfo1.setOriTerm(false);

                addTerm(synTermInfo1, defaultField, false);
                fieldExp.append("|").append("$").append(index + 1);//同义
                fieldExp.append(")");
                index += 2;
            } else {
                addTerm(termInfo, defaultField);
                fieldExp.append("$").append(index);
                index++;
            }

            if (commonFieldExp.length() == 0) {
                commonFieldExp.append("(").append(fieldExp.toString());
            } else {
                commonFieldExp.append("&").append(fieldExp.toString());
            }
        }
        commonFieldExp.append(")");
        return new Pair<Integer, String>(index, commonFieldExp.toString());
    }

    /**
     * The expression for one NER term ORs three parts: its NER-field placeholders, the NER fields
     * of its synonym when present, and its plain default-field expression. For a term with one
     * matching "location" entity whose tag equals the term, starting at 0 in mainContent: $0 goes
     * to location, giving "($0)"; the common part gives "($1)"; the result is "(($0)|($1))" with
     * next index 2.
     */
    private Pair<Integer, String> generateNerFieldExpression(TermList.TermInfo itemTerm, int termIndex, String defaultField) {
        StringBuilder nerExp = new StringBuilder();
        int index = termIndex;
        List<DANerTermInfo> diNerTermInfoList = itemTerm.getNerTermInfos();
        String term = itemTerm.getWord();

        if (diNerTermInfoList == null || diNerTermInfoList.size() == 0) {
            return null;
        }

        for (DANerTermInfo diNerTermInfo : diNerTermInfoList) {
            String fieldname = diNerTermInfo.getNer_name();
            NerEntity[] entityList = diNerTermInfo.getEntity();
            for (NerEntity nerEntity : entityList) {
                // Only entities whose text equals this term count, so entities found over other
                // parts of the query add nothing here.
                if (nerEntity.getNer_entity().equals(term)) {
                    String nerTag = nerEntity.getNer_tag();
                    // When the tag differs from the term, the tag is searched in place of the
                    // term's text in that NER field.
                    if (!nerTag.equals(term)) {
                        TermList.TermInfo nerTerm = itemTerm.clone();
                        nerTerm.setWord(nerTag);
                        addTerm(nerTerm, fieldname, itemTerm.isOriTerm());
                    } else {
                        addTerm(itemTerm, fieldname, itemTerm.isOriTerm());
                    }
                    QpLog.d(TAG, "nerTag = [" + nerTag + "] " + "field = [" + fieldname + "] " + "term = [" + term + "]");
                    if (nerExp.length() == 0) {
                        nerExp.append("($").append(index);
                    } else {
                        // The operator depends on the field of the placeholder being added: "&"
                        // before a time placeholder, "|" otherwise.
                        if (fieldname.equals(NER_TIME_FIELD)) {
                            nerExp.append("&").append("$").append(index);
                        } else {
                            nerExp.append("|").append("$").append(index);
                        }
                    }
                    index++;
                }
            }
        }

        DASynTermInfo synTermInfo = itemTerm.getSynTermInfo();
        // Only original terms expand their synonym, and the clone gets the flag false.
        if (itemTerm.isOriTerm() && synTermInfo != null) { //NER识别原词的同义词
            String word = synTermInfo.getTerm();
            TermList.TermInfo synTermInfo1 = itemTerm.clone();
            synTermInfo1.setWord(word);
            synTermInfo1.setOriTerm(false);
            Pair<Integer, String> nerSynExpr = generateNerSynExpression(synTermInfo1, index);
            if (nerSynExpr != null) {
                nerExp.append("|").append(nerSynExpr.second);
                index = nerSynExpr.first;
            }
        }
        nerExp.append(")");

        Pair<Integer, String> commonFieldExpr = generateCommonFieldExpression(Collections.singletonList(itemTerm), index, defaultField);
        if (commonFieldExpr != null) {
            index = commonFieldExpr.first;
            nerExp.append("|").append(commonFieldExpr.second);
        }

        nerExp.insert(0, "(").append(")");
        return new Pair<Integer, String>(index, nerExp.toString());
    }

    /**
     * Adds one placeholder per NER result of the term, without entity matching and without
     * parentheses. The caller wraps the result inside its own group after a "|". Returns null when
     * the term has no NER results.
     */
    private Pair<Integer, String> generateNerSynExpression(TermList.TermInfo itemTerm, int termIndex) {
        StringBuilder nerExp = new StringBuilder();
        int index = termIndex;

        List<DANerTermInfo> diNerTermInfoList = itemTerm.getNerTermInfos();
        if (diNerTermInfoList == null || diNerTermInfoList.size() == 0) {
            return null;
        }

        for (DANerTermInfo diNerTermInfo : diNerTermInfoList) {
            String fieldname = diNerTermInfo.getNer_name();
            addTerm(itemTerm, fieldname, itemTerm.isOriTerm());
            if (nerExp.length() == 0) {
                nerExp.append("$").append(index);
            } else {
                if (fieldname.equals(NER_TIME_FIELD)) {
                    nerExp.append("&").append("$").append(index);
                } else {
                    nerExp.append("|").append("$").append(index);
                }
            }
            index++;
        }
        return new Pair<Integer, String>(index, nerExp.toString());
    }

    @Override
    public Query doStrategy(SyntaxRequest request) {
        Bundle bundle = new Bundle();
        bundle.putString("keyword", request.getKeyword());
        // Only the keyword is carried into a fresh bundle, and request.index is passed as the
        // input string.
        return doStrategy(request.index, bundle);
    }

    /**
     * Joins the NER expressions of each term with "&" and wraps the whole in parentheses. The
     * returned index is the next free placeholder number.
     */
    private Pair<Integer, String> generateNerTermListExpression(List<TermList.TermInfo> itemTerms, int termIndex, String defaultField) {
        if (itemTerms == null || itemTerms.isEmpty()) {
            return null;
        }

        StringBuilder nerTermListExp = new StringBuilder();

        int index = termIndex;
        for (TermList.TermInfo itemTerm : itemTerms) {
            Pair<Integer, String> nerFieldExpr = generateNerFieldExpression(itemTerm, index, defaultField);
            if (nerFieldExpr != null) {
                index = nerFieldExpr.first;
                if (nerTermListExp.length() != 0) {
                    nerTermListExp.append("&");
                } else {
                    nerTermListExp.append("(");
                }
                nerTermListExp.append(nerFieldExpr.second);
            }
        }
        nerTermListExp.append(")");
        return new Pair<>(index, nerTermListExp.toString());
    }

    private TermList.TermInfo addTerm(TermList.TermInfo itemTerm, String field) {
        return addTerm(itemTerm, field, true);
    }

    /**
     * Works on a clone, so the caller's term keeps its field and flag. Every call appends exactly
     * one term, which is what keeps newTermList positions equal to placeholder numbers.
     */
    private TermList.TermInfo addTerm(TermList.TermInfo itemTerm, String field, boolean isOriTerm) {
        TermList.TermInfo newTerm = itemTerm.clone();
        newTerm.setField(field);
        newTerm.setOriTerm(isOriTerm);
        newTermList.addQueryTerm(newTerm);
        return newTerm;
    }

    /**
     * Terms with NER results and plain terms are handled separately. For each default field the
     * NER part and the plain part are joined with "&", and the field branches are joined with "|".
     * For plain terms A and B the result is "((($0&$1)))|((($2&$3)))|((($4&$5)))", and newTermList
     * holds A and B once per field, six terms in all.
     */
    public String generateExpression(TermList termList, int offset) {
        newTermList = new TermList();
        List<TermList.TermInfo> itemTerms = termList.getTerms();
        List<TermList.TermInfo> nerTermInfoList = new ArrayList<>();
        List<TermList.TermInfo> commonTermInfoList = new ArrayList<>();

        StringBuilder expr = new StringBuilder();
        List<String> fieldExprList = new ArrayList<>();

        for (TermList.TermInfo termInfo : itemTerms) {
            if (termInfo.getNerTermInfos() != null && !termInfo.getNerTermInfos().isEmpty()) {
                nerTermInfoList.add(termInfo);
            } else {
                commonTermInfoList.add(termInfo);
            }
        }

        // The index is not reset between fields, so each field gets its own placeholders and its
        // own copies of the terms.
        int index = 0;
        for (String defaultField : DEFAULT_FIELDS) {
            StringBuilder fieldExpr = new StringBuilder();

            Pair<Integer, String> nerTermExpr = generateNerTermListExpression(nerTermInfoList, index, defaultField);
            if (nerTermExpr != null) {
                index = nerTermExpr.first;
                fieldExpr.append(nerTermExpr.second);
            }

            Pair<Integer, String> commonTermExpr = generateCommonFieldExpression(commonTermInfoList, index, defaultField);
            if (commonTermExpr != null) {
                index = commonTermExpr.first;
                if (fieldExpr.length() > 0) {
                    fieldExpr.append("&");
                }
                fieldExpr.append("(");
                fieldExpr.append(commonTermExpr.second).append(")");
            }

            fieldExprList.add(fieldExpr.toString());
        }

        for (String fieldExpr : fieldExprList) {
            expr.append("(").append(fieldExpr).append(")").append("|");
        }

        // Removes the trailing "|"; DEFAULT_FIELDS is non-empty, so expr always has at least one
        // character here.
        return expr.substring(0, expr.length() - 1);
    }

    @Override
    public CustomStrategyDescription getDescription() {
        return new CustomStrategyDescription(GALLERY_STRATEGY_ID, 0);
    }

    /**
     * Unlike the field strategies this tokenize has no cache and no term filtering, and it asks
     * the parser for NER infos.
     */
    public TermList tokenize(String inputStr, Bundle bundle) {
        bundle.putString("textParserName", textParserName);
        bundle.putString("command", command);
        bundle.putBoolean("needNerInfos", true);

        Bundle resultBundle = TextParserProxy.analyze(inputStr, bundle);
        if (resultBundle == null) {
            QpLog.e(TAG, String.format("Strategy[%s] failed to tokenize!", GalleryCustomStrategy.class.getSimpleName()));
            return null;
        }

        TermList termList = DataUtils.parseBundleToList(resultBundle);
        DataUtils.applyBoost(termList, GALLERY_FIELD_BOOST);
        DataUtils.applyMatchType(termList, matchType);
        return termList;
    }

    /**
     * Each operator comes before its term. With expression E, newTermList length 6, two terms and
     * operators ['&','|'], the result is "E&($6|$7)". The expression is returned unchanged when
     * there are no terms or when the term and operator counts differ.
     */
    private String addPreProcessTerms(TimeRangeList timeRangeList, String expression) {
        if (timeRangeList == null
                || timeRangeList.getPreProcessTerms() == null
                || timeRangeList.getPreProcessTerms().isEmpty()) {
            return expression;
        }

        StringBuilder expr = new StringBuilder(expression);
        List<QueryTermInfo> preProcessTerms = timeRangeList.getPreProcessTerms();
        List<Character> operators = timeRangeList.getOperators();
        if (preProcessTerms.size() != operators.size()) {
            return expression;
        }

        // The next free position, so the new placeholders continue the numbering used by the main
        // expression.
        int startIndex = newTermList.length();
        expr.append(operators.get(0));
        expr.append('(');
        expr.append('$');
        expr.append(startIndex);
        QueryTermInfo queryTermInfo = preProcessTerms.get(0);
        newTermList.addQueryTerm(queryTermInfo.getWord(), startIndex, queryTermInfo.getField(), 6.9);

        for (int i = 1; i < preProcessTerms.size(); i++) {
            queryTermInfo = preProcessTerms.get(i);
            newTermList.addQueryTerm(queryTermInfo.getWord(), startIndex + i, queryTermInfo.getField(), 6.9);
            expr.append(operators.get(i));
            expr.append('$');
            expr.append(startIndex + i);
        }

        expr.append(')');

        // Boost and match type are applied to the whole list, including the terms cloned from the
        // tokenized list.
        DataUtils.applyBoost(newTermList, GALLERY_FIELD_BOOST);
        DataUtils.applyMatchType(newTermList, matchType);
        return expr.toString();
    }
}
