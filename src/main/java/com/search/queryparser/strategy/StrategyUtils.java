/*
 * Helpers shared by search strategies. Two kinds of Query builder search the same whole text on
 * several fields: each adds one precise term info per field and an expression joining $0, $1, ...
 * with the caller's separator. Stop-word checks decide whether a tokenized query consists only of
 * inner stop words, working either on an NLP response through a set of stop-word texts or on a
 * TermList's named-entity map.
 */
package com.search.queryparser.strategy;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.DATermInfo;
import com.search.dalib.NlpResponse;
import com.search.queryparser.Query;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;

public class StrategyUtils {

    /**
     * Named-entity tag that marks a term as an inner stop word, in NLP responses and in TermList
     * maps alike.
     */
    public static final String INNER_STOPWORD_TAG = "inner_stopword";

    /**
     * Same as the defaultBoost overload, with a boost of 1.0 on every field.
     */
    public static Query getFullQuerySearchExpr(String searchText, char split, List<String> fields) {
        return getFullQuerySearchExpr(searchText, split, fields, 1.0);
    }

    /**
     * fields and boosts are parallel lists, so field i gets boost i and boosts needs at least as
     * many entries as fields.
     */
    public static Query getFullQuerySearchExpr(String searchText, char split, List<String> fields, List<Double> boosts) {
        StringJoiner joiner = new StringJoiner(String.valueOf(split));
        List<QueryTermInfo> queryTermInfos = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            QueryTermInfo queryTermInfo = new QueryTermInfo();
            queryTermInfo.setWord(searchText);
            queryTermInfo.setField(fields.get(i));
            queryTermInfo.setBoost(boosts.get(i));
            queryTermInfo.setTermWeight(6.9);
            queryTermInfo.setFreq(1);
            queryTermInfo.addPosition(0);
            queryTermInfo.setIsSynTerm(false);
            queryTermInfo.setMatchType("precise");
            queryTermInfos.add(queryTermInfo);
            // Example: searchText "abc", split ',' and fields [title, body] give expression
            // "$0,$1" and two term infos for "abc" whose indexes match the placeholders; an empty
            // field list gives an empty expression.
            joiner.add("$" + i);
        }

        Query query = new Query();
        query.setExpression(joiner.toString());
        query.setTerms(queryTermInfos);

        return query;
    }

    /**
     * True when the text of every tokenized term is among the inner stop-word texts; an empty term
     * list, or terms whose text is empty or null, also give true.
     */
    public static boolean isAllInnerStopWords(NlpResponse response) {
        List<DATermInfo> terms = response.getTerms();
        HashSet<String> stopWords = StrategyUtils.getAllInnerStopWords(response);

        for (DATermInfo term : terms) {
            if (!stopWords.contains(term.getTerm())) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when every word has entries in the named-entity map and all of them carry the inner
     * stop-word tag; a word missing from the map fails at once, and an empty term list gives true.
     */
    public static boolean isAllInnerStopWords(TermList list) {
        HashMap<String, List<DANerTermInfo>> nerMap = list.getNerMap();
        List<TermList.TermInfo> terms = list.getTerms();

        for (TermList.TermInfo term : terms) {
            if (!nerMap.containsKey(term.getWord())) {
                return false;
            }

            List<DANerTermInfo> nerInfos = nerMap.get(term.getWord());

            for (DANerTermInfo nerInfo : nerInfos) {
                if (!INNER_STOPWORD_TAG.equals(nerInfo.getNer_name())) {
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * 获取全域查询的表达式和查询词信息
     *
     * @param searchText 每个字段上查询的文本
     * @param split 连接各字段 $i 占位符的分隔符
     * @param fields 字段名
     * @param defaultBoost 每个字段使用的权重
     * @return 包含表达式和查询词的 Query
     */
    public static Query getFullQuerySearchExpr(String searchText, char split, List<String> fields, double defaultBoost) {
        StringJoiner joiner = new StringJoiner(String.valueOf(split));

        List<QueryTermInfo> queryTermInfos = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            QueryTermInfo queryTermInfo = new QueryTermInfo();
            queryTermInfo.setWord(searchText);
            queryTermInfo.setField(fields.get(i));
            queryTermInfo.setBoost(defaultBoost);
            queryTermInfo.setTermWeight(6.9);
            queryTermInfo.setFreq(1);
            queryTermInfo.addPosition(0);
            queryTermInfo.setIsSynTerm(false);
            queryTermInfo.setMatchType("precise");
            queryTermInfos.add(queryTermInfo);
            joiner.add("$" + i);
        }

        Query query = new Query();
        query.setExpression(joiner.toString());
        query.setTerms(queryTermInfos);

        return query;
    }


    /**
     * Collects the text of the first entity of each inner stop-word NER term; the empty string and
     * null are added first so that isAllInnerStopWords counts blank terms as stop words.
     */
    public static HashSet<String> getAllInnerStopWords(NlpResponse response) {
        List<DANerTermInfo> ners = response.getNerTerms();
        HashSet<String> set = new HashSet<>(ners.size());
        set.add("");
        set.add(null);

        for (DANerTermInfo ner : ners) {
            if (!INNER_STOPWORD_TAG.equals(ner.getNer_name())) {
                continue;
            }

            set.add(ner.getEntity()[0].getNer_entity());
        }

        return set;
    }

}
