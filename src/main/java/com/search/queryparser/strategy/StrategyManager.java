/*
 * Turns a JSON search request into a Query along one of three paths. An experimental or numbered
 * custom strategy can build the whole Query itself. Otherwise per-field strategies tokenize the
 * keyword, their terms are trimmed to a size cap, and their expressions are merged into one. parse
 * must run first: analyze calls it and then reads the SyntaxRequest, strategy list, field strategy
 * and time flags that parse leaves in instance fields. Strategy classes are created by reflection
 * from names in the request, resolved in this package, and time rules can add date ranges to the
 * Query.
 */
package com.search.queryparser.strategy;

import android.os.Bundle;

import com.search.queryparser.Query;
import com.search.queryparser.QueryParser;
import com.search.queryparser.base.SyntaxRequest;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.time.ParseTimeInfo;
import com.search.queryparser.time.TimeRuleManager;
import com.search.queryparser.utils.BeforeAnalyzerDeal;
import com.search.queryparser.utils.GsonUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.Reflection;
import com.search.queryparser.utils.TimeRangeConverter;
import com.search.queryparser.utils.TimeRangeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StrategyManager {
    private static final String TAG = "StrategyManager";
    /**
     * Set only by setIsUseTimeAnalyzer for ChineseTimeStrategy; when true, analyze returns a Query
     * built from the raw request plus any matched time ranges, with no tokenized terms.
     */
    public boolean isNoNeedWords = false;
    /**
     * Prefix for the short class names in the request, so a name such as "DefaultSearchOrStrategy"
     * resolves to a class in this package.
     */
    private static final String PACKAGE_NAME = StrategyManager.class.getPackage().getName();
    /**
     * Non-null once parse picks the experimental or numbered custom path; analyze then hands the
     * whole request to it and ignores searchStrategies.
     */
    private ICustomStrategy customStrategy = null;
    /**
     * Filled by parse in the order of the request's search fields; in analyze each entry tokenizes
     * the keyword for its own field.
     */
    private final List<ISearchStrategy> searchStrategies = new ArrayList<>();
    private IFieldStrategy fieldStrategy;
    private SyntaxRequest syntaxRequest;
    /**
     * Turned on by the first search field whose strategy name setIsUseTimeAnalyzer accepts;
     * nothing in this class turns it off again.
     */
    private boolean isUseTimeCheck = false;
    /**
     * Copied from the request's strategy section; parse treats 0 as no numbered custom strategy.
     */
    private int customStrategyID;
    private TimeRuleManager ruleManager = new TimeRuleManager();
    /**
     * Tries the experimental factory first for this index, strategy and experiment; if it has
     * nothing, "settings" falls back to custom strategy 2, "gallery" to 1, and any other index
     * yields null.
     */
    public static ICustomStrategy getExperimentalStrategy(String index, int strategyID, int experimentID) {
        ICustomStrategy customStrategy = ExperimentalStrategyFactory.getStrategy(index, strategyID, experimentID);
        if (customStrategy != null) {
            return customStrategy;
        }

        switch (index) {
            case "settings":
                return CustomStrategyFactory.getCustomStrategy(2);
            case "gallery":
                return CustomStrategyFactory.getCustomStrategy(1);
        }

        return customStrategy;
    }

    /**
     * Converts each matched time info into a date range and sets the full list, in match order, as
     * the query's time ranges.
     */
    private void addTimeToQuery(List<ParseTimeInfo> infoList, Query query){
        TimeRangeList times = new TimeRangeList();
        for( ParseTimeInfo info : infoList){
            times.addDateRange(TimeRangeConverter.INSTANCE.parseTimeInfo2TimeRange(info, null));
        }
        query.setTimeRanges(times);
    }

    /**
     * 根据策略获取是否使用时间分析器
     *
     * @param strategy 策略名
     * @return 是否使用时间分析器
     */
    private boolean setIsUseTimeAnalyzer(String strategy) {
        // ChineseTimeStrategy has no break, so it sets isNoNeedWords and then shares the true
        // result; "DefaultSearchStrategy" gives true without touching the flag, and any other name
        // gives false.
        switch (strategy) {
            case "ChineseTimeStrategy":
                this.isNoNeedWords = true;
            case "DefaultSearchStrategy":
            case "DefaultSearchOrStrategy":
                return true;
            default:
                return false;
        }
    }

    /**
     * A non-null result without a description gets the strategy's own description; a null result
     * is passed back for analyze to reject.
     */
    private Query customAnalyze(SyntaxRequest request) {
        Query strategyQuery = customStrategy.doStrategy(request);
        if(strategyQuery != null && strategyQuery.getDesc()==null){
            strategyQuery.setDesc(customStrategy.getDescription());
        }
        return strategyQuery;

    }

    /**
     * Parses the request into instance state, then builds the Query, or returns null when parsing
     * fails or a custom strategy yields nothing; the custom path returns before any time ranges
     * are attached.
     */
    public Query analyze(JSONObject request) {
        if (!parse(request)) {
            QpLog.e(TAG, "StrategyManager parse request failed!request = [" + request + "]");
            return null;
        } else {
            QpLog.d(TAG, "StrategyManager successfully parsed!");
        }
        String input = syntaxRequest.getKeyword();
        String index = syntaxRequest.getIndex();
        String callingPackage = syntaxRequest.getCallingPackage();
        // One Bundle is shared by all field strategies: keyword stays fixed while fieldName and
        // offset are overwritten before each call.
        Bundle bundle = new Bundle();
        bundle.putString("keyword", input);
        if (customStrategy != null) {
            QpLog.d(TAG, "Start Custom Strategy which id = [" + customStrategyID + "]");
            Query query = customAnalyze(syntaxRequest);
            if (query == null) {
                QpLog.e(TAG, String.format("The Analysis result of customStrategy which id=[%d] is null", customStrategyID));
                return null;
            }
            query.setSearchStrategy(syntaxRequest.searchStrategy);
            return query;
        }
        List<String> expressions = new ArrayList<>();
        Query query = new Query();
        List<QueryTermInfo> queryTermInfos = new ArrayList<>();
        // Time-only path: the Query is built from the raw request JSON, and tokenization, trimming
        // and expression building are skipped.
        if (isNoNeedWords) {
            Query query1 = QueryParser.createDataWhenQueryResultIsNull(request.toString());
            List<ParseTimeInfo> infos = ruleManager.matchRule(input, index, callingPackage);
            if (!infos.isEmpty() && isUseTimeCheck) {
                addTimeToQuery(infos, query1);
            }
            return query1;
        }
        // Time ranges are attached before tokenizing, so they stay on the Query even when no field
        // yields terms.
        if (isUseTimeCheck) {
            List<ParseTimeInfo> infos = ruleManager.matchRule(input, index, callingPackage);
            if (!infos.isEmpty() && isUseTimeCheck) {
                addTimeToQuery(infos, query);
            }
        }
        // Keyed by strategy object; the trimming and expression loops walk this HashMap, so their
        // order follows its iteration order rather than the request's field order.
        HashMap<ISearchStrategy, TermList> str2StrList = new HashMap<>();
        // Stays 0 for every doStrategy call below; it advances only inside the expression loop.
        int offset = 0;
        //每个策略去分词， 结果分类存储
        for (ISearchStrategy singleStrategy : searchStrategies) {
            bundle.putString("fieldName", singleStrategy.getFieldName());
            bundle.putInt("offset", offset);
            TermList strList = singleStrategy.doStrategy(index, bundle);
            // A strategy that returns null, no terms or no term infos is left out of the map, so
            // it adds nothing to the cap count or the expression.
            if (strList == null || strList.getTerms().size() == 0 || strList.getQueryTermInfos() == null || strList.getQueryTermInfos().isEmpty()) {
                continue;
            }
            // 存储结果
            str2StrList.put(singleStrategy, strList);
        }
        int strTotalLength = 0;
        for (ISearchStrategy singleStrategy : str2StrList.keySet()) {
            List<TermList.TermInfo> tl = str2StrList.get(singleStrategy).getTerms();
            strTotalLength += tl.size();
        }

        // 总词数超过上限时，先移除同义词
        for (Map.Entry<ISearchStrategy, TermList> entry : str2StrList.entrySet()) {
            List<TermList.TermInfo> termInfos = str2StrList.get(entry.getKey()).getTerms();
            // Checked per entry, so once earlier lists have brought the total down to the cap,
            // later lists keep their synonyms. Example: with a cap of 5 and lists of 4 and 3 terms
            // (7 in all), up to two "sync" terms are removed, starting with the first list
            // visited, and the pass stops at 5.
            if (strTotalLength > ResourceManager.getInstance().getMaxTermLen()) {
                for (Iterator<TermList.TermInfo> it = termInfos.iterator(); it.hasNext();) {
                    TermList.TermInfo ti = it.next();
                    if (ti.getmTermType().equals("sync")) {
                        it.remove();
                        strTotalLength--;
                        if (strTotalLength <= ResourceManager.getInstance().getMaxTermLen()) {
                            break;
                        }
                    }
                }
            }
        }

        // Recounts from the lists so the second pass starts from the sizes actually left after
        // synonym removal.
        strTotalLength = 0;
        for (ISearchStrategy singleStrategy : str2StrList.keySet()) {
            List<TermList.TermInfo> tl = str2StrList.get(singleStrategy).getTerms();
            strTotalLength += tl.size();
        }

        // 仍超过上限时，从尾部移除非同义词
        for (Map.Entry<ISearchStrategy, TermList> entry : str2StrList.entrySet()) {
            List<TermList.TermInfo> termInfos = str2StrList.get(entry.getKey()).getTerms();
            if (strTotalLength > ResourceManager.getInstance().getMaxTermLen()) {
                // Walks backward so remove(i) shifts only entries already visited; synonyms are
                // kept in this pass, and the break ends only this list, with the check above
                // skipping any later lists.
                for (int i = termInfos.size() - 1; i >= 0; --i) {
                    TermList.TermInfo ti = termInfos.get(i);
                    if (!ti.getmTermType().equals("sync")) {
                        termInfos.remove(i);
                        strTotalLength--;
                        if (strTotalLength <= ResourceManager.getInstance().getMaxTermLen()) {
                            break;
                        }
                    }
                }
            }
        }

        //循环相应的策略对分词结果生成表达式
        for (ISearchStrategy singleStrategy : str2StrList.keySet()) {
            TermList strList = str2StrList.get(singleStrategy);

            if (strList == null || strList.getTerms().size() == 0) {
                continue;
            }
            queryTermInfos.addAll(strList.getQueryTermInfos());

            String tempExpression = singleStrategy.generateExpression(strList, offset);


            // Advanced even when no expression comes back, so this strategy's term infos stay in
            // the Query and later offsets still count them.
            offset = queryTermInfos.size();
            if (tempExpression == null) {
                QpLog.d(TAG,String.format(" request[%s] get expression null.", input));
                continue;
            }
            strList.setExpression(tempExpression);
            expressions.add(tempExpression);
        }

        // With no term infos the field strategy is not called, and the Query carries null terms
        // and a null expression.
        if (queryTermInfos.size() == 0) {
            query.setTerms(null);
            query.setExpression(null);
        } else {
            // The field strategy joins the per-strategy expressions; the list can be empty here
            // when every expression came back null.
            String finalExpression = fieldStrategy.doStrategy(expressions);
            query.setTerms(queryTermInfos);
            query.setExpression(finalExpression);
        }

        query.setSearchStrategy(syntaxRequest.searchStrategy);
        return query;
    }


    /**
     * Fills syntaxRequest and picks the path for analyze: an experiment flag comes first, then a
     * non-zero customStrategyID, and only otherwise are the field strategies built. Returns false
     * on an invalid request or a failed creation.
     */
    public boolean parse(JSONObject request) {
        syntaxRequest = parseJsonRequest(request);
        if (syntaxRequest == null || !syntaxRequest.processParam()) {
            QpLog.e(TAG, "ERROR! Request param is not valid!");
            return false;
        } else {
            QpLog.d(TAG, "Request param is valid!");
        }

        SyntaxRequest.SearchStrategy searchStrategy = syntaxRequest.getSearchStrategy();
        customStrategyID = searchStrategy.getCustomStrategyID();

        if (searchStrategy.isExperiment()) {
            customStrategy = getExperimentalStrategy(syntaxRequest.index,
                    searchStrategy.getCustomStrategyID(),
                    searchStrategy.getExperimentID());

            // Unlike the numbered custom path, a missing experimental strategy throws instead of
            // returning false.
            if (customStrategy == null) {
                throw new IllegalStateException("can not find bottom-up strategy! this should NOT happen");
            }

            return true;
        } else if (customStrategyID != 0) {
            customStrategy = CustomStrategyFactory.getCustomStrategy(customStrategyID);
            if (customStrategy == null) {
                QpLog.e(TAG, String.format("customStrategyID[%d] failed to create customStrategy object", customStrategyID));
                return false;
            }
            return true;
        }

        // The fieldRelation value names the IFieldStrategy class that later joins the per-field
        // expressions.
        List<SyntaxRequest.SearchField> searchFields = searchStrategy.getSearchFields();
        String fieldStrategyName = searchStrategy.getFieldRelation();

        try {
            for (SyntaxRequest.SearchField searchField : searchFields) {
                //判断是否使用时间分析器
                String strategyName = searchField.getStrategy();
                // Evaluated only until one field turns it on; with fields [DefaultSearchStrategy,
                // ChineseTimeStrategy] the second name is never checked, so isNoNeedWords stays
                // false.
                if (!isUseTimeCheck) {
                    isUseTimeCheck = setIsUseTimeAnalyzer(strategyName);
                }
                // These arguments match the (String fieldName, Double boost) constructors of the
                // strategy classes in this package.
                Object[] args = new Object[]{searchField.getFieldName(), searchField.getFieldBoost()};
                Class[] argsTypes = new Class[]{String.class, Double.class};
                strategyName = PACKAGE_NAME+"."+strategyName;
                QpLog.d(TAG, "strategyName is "+strategyName);
                // Rewrites the stored keyword, which analyze reads after parse returns, so every
                // field strategy tokenizes the filtered text.
                if (strategyName.equals(DefaultSearchOrStrategy.class.getName())
                ){
                    //以或的查询方式的时候将s和correction_word过滤掉
                    syntaxRequest.setKeyword(BeforeAnalyzerDeal.removeSAndCorrectWords(syntaxRequest.getKeyword()));
                }
                // A null from reflection ends parsing with false; strategies already added stay in
                // the list.
                ISearchStrategy singleStrategy = (ISearchStrategy) Reflection.getInstance(strategyName, argsTypes, args);
                if (singleStrategy == null) {
                    return false;
                }
                searchStrategies.add(singleStrategy);
            }
        } catch (Exception e) {
            QpLog.e(TAG, "Fail to create searchStrategy object");
            return false;
        }

        // The field strategy is built with its no-argument constructor.
        Class[] fieldListTypes = new Class[0];
        Object[] fieldList = new Object[0];
        fieldStrategy = (IFieldStrategy) Reflection
                .getInstance(PACKAGE_NAME+"."+fieldStrategyName, fieldListTypes, fieldList);
        if (fieldStrategy == null) {
            QpLog.e(TAG, "Fail to create fieldStrategy object");
            return false;
        }

        return true;
    }

    /**
     * Deserializes the request with Gson, then lets the extras fill customStrategyID and
     * experimentID only where the top-level value is 0. For example, top-level 0 with extra 7
     * becomes 7, while top-level 3 stays 3. Any exception yields null.
     */
    public SyntaxRequest parseJsonRequest(JSONObject request) {
        SyntaxRequest parsedRequest = null;
        try {
            parsedRequest = GsonUtils.from(request.toString(), SyntaxRequest.class);
            if (parsedRequest == null) {
                return null;
            }

            SyntaxRequest.SearchStrategy searchStrategy = parsedRequest.searchStrategy;
            if (searchStrategy != null) {
                SyntaxRequest.Extras extra = searchStrategy.getExtra();
                if (extra != null) {
                    if (searchStrategy.getCustomStrategyID() == 0 && extra.getCustomStrategyID() != 0) {
                        searchStrategy.setCustomStrategyID(extra.getCustomStrategyID());
                    }

                    if (searchStrategy.getExperimentID() == 0 && extra.getExperimentID() != 0) {
                        searchStrategy.setExperimentID(extra.getExperimentID());
                    }
                }
            }

        } catch (Exception e) {
            QpLog.e(TAG, "ERROR! Some error occurred during parseJsonRequest");
            e.printStackTrace();
            QpLog.e(TAG, "ERROR! " + e.getMessage());
            return null;
        }
        return parsedRequest;
    }
}
