/*
 * Builds the ordered list of recall strategies for one search request, chosen by the request's
 * index name. provideStrategies sends each supported index to an add helper, which usually puts an
 * index-specific strategy first (type 0, priority 65536) and then a DefaultRecallStrategy. That
 * strategy comes from buildDefaultRecallStrategy, which sends the keyword through QueryParserProxy
 * and copies the parsed Query's fields onto it. The helpers write the default strategy's
 * description and search strategy back into the shared SearchContext and its SyntaxRequest, so
 * later stages see the parsed strategy. isPostingRecall reads the extras flag that decides whether
 * the file index gets a default strategy at all.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.CalendarLikeRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.FileLikeRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.LocalAppLikeRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.PinYinRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.RecorderLikeRecallStrategy;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.Query;
import com.search.queryparser.base.SyntaxRequest.Extras;
import com.search.queryparser.base.SyntaxRequest.SearchStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The built in recall strategy factory.
 */
public class BuiltInRecallStrategyFactory implements RecallStrategyProvider {
    private static final String TAG = "BuiltInRecallStrategyFactory";

    /**
     * Get config isPostingRecall
     *
     * @param searchStrategyObj searchStrategyObj
     * @return return false if config = false, return true if config = true or not config
     */
    public static boolean isPostingRecall(SearchStrategy searchStrategyObj) {
        // A missing strategy object or missing extras counts as "not configured", and the method
        // answers true. Posting recall is therefore on by default and is turned off only by an
        // explicit false in the extras.
        if (searchStrategyObj == null) {
            DmpLog.debug(TAG, "isPostingRecall searchStrategyObj = null");
            return true;
        }
        Extras extra = searchStrategyObj.getExtra();
        if (extra == null) {
            DmpLog.debug(TAG, "isPostingRecall extra = null");
            return true;
        }
        DmpLog.debug(TAG, "isPostingRecall get param");
        // Before the flag is returned, its key is passed to executeExtra on the strategy's
        // execute-result extras.
        searchStrategyObj.getExecuteResultExtra().executeExtra("isPostingRecall");
        return extra.getIsPostingRecall();
    }

    @Override
    public List<BaseRecallStrategy> provideStrategies(SearchContext context) {
        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        // TextUtils.equals compares the index case-sensitively and accepts null. A null or
        // unlisted index falls through every branch to the final else.
        String index = syntaxRequest.getIndex();
        List<BaseRecallStrategy> recallStrategyList = new ArrayList<>();
        String keyword = syntaxRequest.getKeyword();
        // Gallery gets only the default strategy, so it takes type 0 itself. Under the "rawSQL"
        // search type the builder returns null, and gallery then yields an empty list.
        if (TextUtils.equals("gallery", index)) {
            DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(keyword, context);
            if (null != defaultStrategy) {
                defaultStrategy.type = 0;
                recallStrategyList.add(defaultStrategy);
                context.setStrategyDescription(defaultStrategy.getStrategyDescription());
                context.getSyntaxRequest().setSearchStrategy(defaultStrategy.getSearchStrategy());
            }
        } else if (TextUtils.equals("file", index)) {
            addFileStrategies(context, recallStrategyList, keyword);
        } else if (TextUtils.equals("recorder", index)) {
            addRecorderStrategies(context, recallStrategyList, keyword);
        } else if (TextUtils.equals("settings", index)) {
            addSettingsStrategies(context, keyword, recallStrategyList, syntaxRequest);
        } else if (TextUtils.equals("calendar", index)) {
            addCalendarStrategies(context, recallStrategyList, keyword);
        } else if (TextUtils.equals("localApp", index)){
            addLocalAppStrategies(context, recallStrategyList, keyword);
        } else {
            String errorMsg = "index name:" + index + " not support";
            // Any index not matched above, including null, is rejected with error code 5 before a
            // list is returned.
            throw new IllegalRequestArgumentException(errorMsg, 5);
        }
        return recallStrategyList;
    }

    public final void addCalendarStrategies(SearchContext context, List<BaseRecallStrategy> recallStrategyList, String keyword) {
        CalendarLikeRecallStrategy calendarLikeRecallStrategy = new CalendarLikeRecallStrategy();
        calendarLikeRecallStrategy.init();
        calendarLikeRecallStrategy.type = 0;
        // The index-specific strategy gets priority 65536, well above the default strategy's 256,
        // and sits first in the list.
        calendarLikeRecallStrategy.priority = 65536;
        recallStrategyList.add(calendarLikeRecallStrategy);

        DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(keyword, context);
        if (null != defaultStrategy) {
            defaultStrategy.type = 1;
            defaultStrategy.priority = 256;
            // The context and request now carry the description and search strategy parsed from
            // this keyword, replacing whatever the request held before.
            context.setStrategyDescription(defaultStrategy.getStrategyDescription());
            context.getSyntaxRequest().setSearchStrategy(defaultStrategy.getSearchStrategy());
            recallStrategyList.add(defaultStrategy);
        }
    }

    public final void addFileStrategies(SearchContext context, List<BaseRecallStrategy> recallStrategyList, String keyword) {
        FileLikeRecallStrategy fileLikeRecallStrategy = new FileLikeRecallStrategy();
        fileLikeRecallStrategy.init();
        fileLikeRecallStrategy.type = 0;
        fileLikeRecallStrategy.priority = 65536;
        recallStrategyList.add(fileLikeRecallStrategy);
        // If the request is null, the list keeps only the file strategy and nothing is written
        // back to the context.
        SyntaxRequest syntaxRequest = context.getSyntaxRequest();
        if (syntaxRequest != null) {
            SearchStrategy searchStrategyObj = syntaxRequest.getSearchStrategyObj();
            // For example, extras with isPostingRecall false return here, leaving one
            // FileLikeRecallStrategy and the context description untouched. A null strategy object
            // or null extras continues below.
            if (!isPostingRecall(searchStrategyObj)) {
                DmpLog.debug(TAG, "in file , isPostingRecall = false , do not need posting recall");
                return;
            }
            DmpLog.debug(TAG, "in file , need posting recall");
            DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(keyword, context);
            if (null != defaultStrategy) {
                defaultStrategy.type = 1;
                // Unlike the other indexes, the file index gives its default strategy priority 1
                // instead of 256.
                defaultStrategy.priority = 1;
                recallStrategyList.add(defaultStrategy);
                context.setStrategyDescription(defaultStrategy.getStrategyDescription());
                syntaxRequest.setSearchStrategy(defaultStrategy.getSearchStrategy());
            }
        }
    }

    public final void addLocalAppStrategies(SearchContext context, List<BaseRecallStrategy> recallStrategyList, String keyword) {
        // Same pattern as the calendar and recorder helpers: a local-app strategy with type 0
        // comes first, then an optional default strategy with type 1.
        LocalAppLikeRecallStrategy localAppLikeRecallStrategy = new LocalAppLikeRecallStrategy();
        localAppLikeRecallStrategy.init();
        localAppLikeRecallStrategy.type = 0;
        localAppLikeRecallStrategy.priority = 65536;
        recallStrategyList.add(localAppLikeRecallStrategy);
        DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(keyword, context);
        if (null != defaultStrategy) {
            defaultStrategy.type = 1;
            defaultStrategy.priority = 256;
            context.setStrategyDescription(defaultStrategy.getStrategyDescription());
            context.getSyntaxRequest().setSearchStrategy(defaultStrategy.getSearchStrategy());
            recallStrategyList.add(defaultStrategy);
        }
    }

    public final void addRecorderStrategies(SearchContext context, List<BaseRecallStrategy> recallStrategyList, String recorderKeyword) {
        // The recorder keyword goes unchanged to both the recorder strategy's default companion
        // and the query parser.
        RecorderLikeRecallStrategy recorderLikeRecallStrategy = new RecorderLikeRecallStrategy();
        recorderLikeRecallStrategy.init();
        recorderLikeRecallStrategy.type = 0;
        recorderLikeRecallStrategy.priority = 65536;
        recallStrategyList.add(recorderLikeRecallStrategy);
        DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(recorderKeyword, context);
        if (null != defaultStrategy) {
            defaultStrategy.type = 1;
            defaultStrategy.priority = 256;
            context.setStrategyDescription(defaultStrategy.getStrategyDescription());
            context.getSyntaxRequest().setSearchStrategy(defaultStrategy.getSearchStrategy());
            recallStrategyList.add(defaultStrategy);
        }
    }

    public final void addSettingsStrategies(SearchContext context, String keyword, List<BaseRecallStrategy> recallStrategyList, SyntaxRequest syntaxRequest) {
        // The pinyin strategy is not init()-ed like the other index strategies. It is given the
        // raw keyword directly.
        PinYinRecallStrategy pinyinRecallStrategy = new PinYinRecallStrategy();
        pinyinRecallStrategy.keyword = keyword;
        // currRecallType numbers the strategies that follow in order. With a default strategy and
        // a distinct rewrite keyword, the types run pinyin 0, default 1, rewrite pinyin 2, rewrite
        // default 3. Under rawSQL no default strategy is built, so the rewrite pinyin strategy
        // gets type 1.
        short currRecallType = 1;
        pinyinRecallStrategy.type = 0;
        pinyinRecallStrategy.priority = 65536;
        recallStrategyList.add(pinyinRecallStrategy);

        DefaultRecallStrategy defaultStrategy = buildDefaultRecallStrategy(keyword, context);
        if (null != defaultStrategy) {
            defaultStrategy.type = currRecallType;
            defaultStrategy.priority = 256;
            // The pinyin strategy reuses the preprocessed query the parser produced for the same
            // keyword. It gets one only when a default strategy was built.
            pinyinRecallStrategy.setPreProcessedQuery(defaultStrategy.getPreProcessedQuery());
            context.setStrategyDescription(defaultStrategy.getStrategyDescription());
            context.getSyntaxRequest().setSearchStrategy(defaultStrategy.getSearchStrategy());
            recallStrategyList.add(defaultStrategy);
            currRecallType++;
        }

        String rewriteKeyword = syntaxRequest.getRewriteKeyword();
        // A rewrite keyword is used only if it is non-empty and differs from the original keyword.
        // An identical rewrite would just duplicate the first pair of strategies.
        if (null != rewriteKeyword && !TextUtils.isEmpty(rewriteKeyword)
                && !TextUtils.equals(keyword, rewriteKeyword)) {
            PinYinRecallStrategy rewritePinyinRecallStrategy = new PinYinRecallStrategy();
            rewritePinyinRecallStrategy.keyword = rewriteKeyword;
            rewritePinyinRecallStrategy.type = currRecallType;
            rewritePinyinRecallStrategy.priority = 65536;
            // The counter is advanced before the rewrite default is built, so that strategy takes
            // the next type number after its pinyin partner.
            currRecallType += 1;
            recallStrategyList.add(rewritePinyinRecallStrategy);
            DefaultRecallStrategy defaultRewriteStrategy = buildDefaultRecallStrategy(rewriteKeyword, context);
            if (null != defaultRewriteStrategy) {
                defaultRewriteStrategy.type = currRecallType;
                defaultRewriteStrategy.priority = 256;
                rewritePinyinRecallStrategy.setPreProcessedQuery(defaultRewriteStrategy.getPreProcessedQuery());
                // The rewrite strategy's description and search strategy are not written back. The
                // context keeps the values parsed from the original keyword.
                recallStrategyList.add(defaultRewriteStrategy);
            }
        }
    }


    // create default query for common recall
    public final DefaultRecallStrategy buildDefaultRecallStrategy(String keyword, SearchContext searchContext) {
        // The builder is called with either the request keyword or the settings rewrite keyword.
        // Index, search strategy and source name always come from the context.
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();
        String searchType = searchContext.getSearchType();
        switch (searchType) {

            // Raw SQL searches need no parsed keyword query. Only the stage is recorded, and the
            // null return makes every caller skip the default strategy.
            case "rawSQL":
                searchContext.recordStage("parse-raw-sql-query");
                return null;

            case "keyword":
                // The parser input is a JSON object with index, keyword, the request's current
                // search strategy and the calling package name.
                JSONObject jsonQuery = new JSONObject();
                try {
                    jsonQuery.put("index", syntaxRequest.getIndex());
                    jsonQuery.put("keyword", keyword);
                    jsonQuery.put("searchStrategy", syntaxRequest.getSearchStrategy());
                    jsonQuery.put("callingPackage", searchContext.getSourceName());
                } catch (JSONException e) {
                    // A JSON build failure is only logged. Parsing still runs on whatever fields
                    // were put before the exception.
                    DmpLog.error(TAG, "query json generate fail, exception:" + e);
                }

                Query parsedQuery;
                try {
                    DmpLog.info(TAG, "start parse query");
                    // Any exception from the parser is logged with the sanitized JSON and rethrown
                    // as IllegalRequestArgumentException with code 9.
                    parsedQuery = QueryParserProxy.getInstance().parseJson(jsonQuery);
                } catch (Exception e) {
                    String errorMsg = "parse query [" +
                            DmpLog.sanitize(jsonQuery.toString()) +
                            "] fail, " +
                            DmpLog.formatThrowable(e);
                    DmpLog.error(TAG, errorMsg);
                    throw new IllegalRequestArgumentException(
                            errorMsg,
                            9);
                }

                // A parser that returns no Query is treated like a failed parse and gets the same
                // error code, 9.
                if (parsedQuery == null) {
                    String errorMsg = "parse query [" + DmpLog.sanitize(jsonQuery.toString()) + "] is null";
                    DmpLog.error(TAG, errorMsg);
                    throw new IllegalRequestArgumentException(
                            errorMsg,
                            9);
                }
                // Terms and expression go in through the constructor. Time ranges, preprocessed
                // query, description and search strategy are copied afterwards by
                // applyQueryToStrategy.
                DefaultRecallStrategy recallStrategy = new DefaultRecallStrategy(parsedQuery.getTerms(), parsedQuery.getExpression());
                applyQueryToStrategy(parsedQuery, recallStrategy);
                // The "parse-keyword-by-da" stage is recorded only after a successful parse.
                searchContext.recordStage("parse-keyword-by-da");
                return recallStrategy;
            // Any search type other than "rawSQL" or "keyword" is rejected with code 4.
            default:
                String errorMsg = "search type:" + searchType + " not allowed.";
                throw new IllegalRequestArgumentException(
                        errorMsg,
                        4);
        }
    }

    public final void applyQueryToStrategy(Query query, DefaultRecallStrategy recallStrategy) {
        // The time filter is set only when the query has time ranges, so a strategy without them
        // keeps its own filter. The three fields after it are copied unconditionally, even when
        // null.
        if (query.getTimeRanges() != null) {
            recallStrategy.setTimeFilter(query.getTimeRanges());
        }
        recallStrategy.setPreProcessedQuery(query.getPreProcessedQuery());
        recallStrategy.setStrategyDescription(query.getDesc());
        recallStrategy.setSearchStrategy(query.getSearchStrategy());
    }
}
