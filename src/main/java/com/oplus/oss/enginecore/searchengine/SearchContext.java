/*
 * Holds the state of one search request as it moves through the engine. SearchProxy.createContext
 * fills in the request, the search type and the parsed syntax request. processSearch then adds the
 * source, the caller, the page cache, the plugin and the result count. Recall stages add merged
 * inverse lists and timing entries. recordStage measures each stage as the time since the previous
 * call or since construction, and buildSummary totals those entries into a leading "all" entry and
 * logs a summary. setParamsDigest derives an MD5 key of the request that ignores the page number.
 */
package com.oplus.oss.enginecore.searchengine;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Keep;

import com.oplus.oss.common.eventtrack.VectorRecallInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.searchengine.aisearch.BillQueryIntent;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.expression.ParsedExpression;
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin;
import com.oplus.oss.enginecore.searchengine.syntax.DslRequest;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.server.search.MixSearchRequest;
import com.oplus.oss.server.search.StandardSearchRequest;
import com.search.queryparser.strategy.CustomStrategyDescription;
import com.search.queryparser.utils.TimeRangeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * Context of a single search request.
 */
public class SearchContext {
    //解析得到表达式信息
    public ParsedExpression expression;

    //分页缓存
    public PageCache pageCache;

    //token列表
    public String[] tokens;

    //recall过程中用的倒排list,通过合并产生
    public SparseArray<ChunkRecord> mergedInverseLists = new SparseArray<ChunkRecord>();

    //每个阶段具体耗时信息
    public List<EachStageCost> stageCosts = new ArrayList<EachStageCost>();

    //查询doc的总命中数
    public int version;

    //总的无效doc num
    public int invalidDocNum;

    //搜索算法类
    public SearchPlugin searchPlugin;

    //索引配置信息
    public IndexConfig indexConfig;

    //数据源
    public String sourceName;

    //搜索的具体类型
    public String searchType;

    //搜索参数 md5 摘要
    public String paramsDigest;

    //调用应用名
    public String callingApp;

    //召回类型
    public int[] recallTypes;

    //全局请求信息
    public SyntaxRequest syntaxRequest;

    //语法状态信息
    public DslRequest syntaxState;

    //每次的分类召回的请求request集合
    public SparseArray<SyntaxRequest> syntaxRequests = new SparseArray<SyntaxRequest>();

    //请求原始查询
    public String request;

    //AI 搜索的账单查询意图
    public BillQueryIntent billQueryIntent;

    //召回结果的总数量
    public int recallResultNum;

    /**
     * Read through getTimeRange; it is public and has no setter in this class.
     */
    public TimeRangeList timeRange;

    //存储GT对应的docId
    public int docId = -1;

    //存储ground-truth文本
    public String extractText = null;

    //存储ground-truth规则类型
    public int extractTextType = 0;

    //存储ground-truth理论上能达到的最大召回数
    public int groundTruthMaxRecall = 1;

    //每次搜索作为search context
    public SearchContext() {
        // 赋值 mStartTimeMillis
        mStartTimeMillis = System.currentTimeMillis();

    }


    //添加合并列表
    public void putMergedList(short recallType, ChunkRecord chunkRecord) {
        // The short recall type is widened to the SparseArray's int key, and a second call with
        // the same type replaces the earlier list.
        mergedInverseLists.put(recallType, chunkRecord);
    }

    //设置索引配置信息
    public void setIndexConfig(IndexConfig indexConfig) {
        this.indexConfig = indexConfig;
    }

    //记录搜索的参数
    public String buildSummary(boolean isSimpleOutput) {
        // 计算时间的和
        long sumOfCost = 0;
        // Summed before the total entry is inserted, so this total covers only the recorded stages;
        // "all" entries left by earlier calls are skipped.
        for (EachStageCost stageCost : stageCosts) {
            if (!EachStageCost.ALL_STAGE.equals(stageCost.mStage)) {
                sumOfCost += stageCost.mCost;
            }
        }
        // Example: stages parse=30 and recall=50 give an "all" entry of 80. Calling again replaces
        // that entry with 80 plus any stages recorded since.
        EachStageCost eachStageCost = EachStageCost.builder().cost(sumOfCost).stage(EachStageCost.ALL_STAGE).build();
        // Index 0 puts the total first in the logged cost list; a total from an earlier call is replaced.
        if (!stageCosts.isEmpty() && EachStageCost.ALL_STAGE.equals(stageCosts.get(0).mStage)) {
            stageCosts.set(0, eachStageCost);
        } else {
            stageCosts.add(0, eachStageCost);
        }

        // The result num printed comes from the context held by SearchContextHolder, not from this
        // instance's version field. mergedInverseLists starts non-null, so the "null" text appears
        // only if the public field was reassigned to null.
        String context = String.format("index: [%s], search_context_info: \n" +
                        "mergedInverseList info: [%s]\n" +
                        "recallResultNum size[%d]\n" +
                        "invalid doc list num[%d]\n" +
                        "result num[%s]\n" +
                        "costs[%s]\n" +
                        "threadID[%d]\n",
                (syntaxRequest != null ? syntaxRequest.getIndex() : "null"),
                (mergedInverseLists != null ? describeMergedLists() : "null"),
                recallResultNum,
                invalidDocNum,
                SearchContextHolder.getContext().getVersion(),
                stageCosts.toString(),
                Thread.currentThread().getId()
        );
        // The same text is logged at info level and returned, so toLogString callers get what was
        // logged.
        DmpLog.info(TAG, context);
        return context;
    }

    public int getVersion() {
        // processSearch stores the result's total count here, or 0 when the search returned no
        // result.
        return version;
    }

    public int getDocId() {
        // Returns -1 unless setExtractInfo supplied a doc id.
        return docId;
    }

    // 上一阶段结束的时间
    public long mStartTimeMillis;
    // 当前的stage
    public int stageIndex = -1;

    private static final String TAG = "SearchContext";

    // get specific syntax request by recall type
    public SyntaxRequest getSyntaxRequestAt(int recallIndex) {
        // Returns null when no request was stored under that key.
        return syntaxRequests.get(recallIndex);
    }

    // dump inverse list
    public String describeMergedLists() {
        // Builds one line per recall type in ascending key order, as SparseArray keeps its keys
        // sorted. A null list is reported with size 0.
        String desc = "";
        for (int i = 0; i < mergedInverseLists.size(); i = i + 1) {
            int recallType = mergedInverseLists.keyAt(i);
            ChunkRecord list = mergedInverseLists.get(recallType);
            desc += String.format("recallType: [%d], mergedInverseList size: [%d]\n",
                    recallType, (list == null ? 0 : list.getLength()));
        }
        return desc;
    }

    public boolean hasUsedExperimentalId() {
        // False when no strategy description is set, since getUsedExperimentalId then returns 0.
        return getUsedExperimentalId() > 0;
    }

    // 分页大小
    public int pageSize;

    // 设置分页大小
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 获取 BillQueryIntent
     *
     * @return BillQueryIntent
     */
    public BillQueryIntent getBillQueryIntent() {
        return billQueryIntent;
    }

    /**
     * 设置 BillQueryIntent
     *
     * @param billQueryIntent BillQueryIntent
     */
    public void setBillQueryIntent(BillQueryIntent billQueryIntent) {
        this.billQueryIntent = billQueryIntent;
    }

    /**
     * 获取分页大小
     * @return size
     */
    public int getPageSize() {
        // Stays 0 until setPageSize is called.
        return this.pageSize;
    }

    // 数据源的名字
    public String getSourceName() {
        return sourceName;
    }

    //设置数据源的名字
    public void setSourceName(String sourceName){
        this.sourceName = sourceName;
    }

    //设置调用检索的app
    public void setCallingApp(String callingApp) {
        this.callingApp = callingApp;
    }

    public void setRecallTypes(int[] recallTypes) {
        this.recallTypes = recallTypes;
    }

    // set invalid doc number
    public void setInvalidDocNum(int invalidDocNum) {
        this.invalidDocNum = invalidDocNum;
    }


    // 获取当前搜索表达式的状态
    public DslRequest getSyntaxState() {
        return syntaxState;
    }

    // 是否处于语法搜索状态
    public boolean isSyntaxState() {
        // Syntax state counts as active whenever a DslRequest is set; setting null ends it.
        return syntaxState != null;
    }

    // 设置当前搜索表达式的状态
    public void setSyntaxState(DslRequest syntaxState) {
        this.syntaxState = syntaxState;
    }

    // 搜索阶段耗时
    public List<SearchContext.EachStageCost> getStageCosts() {
        // Returns the live list, so callers that add entries change what buildSummary totals.
        return stageCosts;
    }

    // 获取指定索引的配置信息
    public IndexConfig getIndexConfig() {
        return indexConfig;
    }

    // 解析得到的表达式
    public ParsedExpression getExpression() {
        return expression;
    }

    // 分页缓存
    public PageCache getPageCache() {
        // Null until processSearch sets the cache it got from InstanceCache.
        return pageCache;
    }

    // 设置搜索分页缓存
    public void setPageCache(PageCache pageCache) {
        this.pageCache = pageCache;
    }

    // 分词之后的token
    public String[] getTokens() {
        return tokens;
    }

    public TimeRangeList getTimeRange() {
        return timeRange;
    }

    /**
     * Read by getUsedCustomStrategyId and getUsedExperimentalId; null means no strategy is
     * attached.
     */
    public CustomStrategyDescription strategyDescription;
    public StandardSearchRequest standardRequest;
    public MixSearchRequest mixRequest;

    //实际使用的定制策略id
    public int getUsedCustomStrategyId() {
        if (strategyDescription == null) {
            // -1 signals that no strategy description is attached.
            return -1;
        }
        return strategyDescription.getRealUsedCustomStrategyId();
    }

    // get used experimental ID;
    public int getUsedExperimentalId() {
        if (strategyDescription == null) {
            // 0 means no strategy is attached, which hasUsedExperimentalId treats as unused.
            return 0;
        }
        return strategyDescription.getRealUsedExperimentalId();
    }

    // 定制策略
    public void setStrategyDescription(CustomStrategyDescription strategyDescription) {
        this.strategyDescription = strategyDescription;
    }

    // 标准搜索定制参数对象
    public void setStandardRequest(StandardSearchRequest standardRequest) {
        this.standardRequest = standardRequest;
    }

    // 标准搜索定制参数对象
    public StandardSearchRequest getStandardRequest() {
        return standardRequest;
    }

    /**
     * 混合搜索定制参数对象
     */
    public MixSearchRequest getMixRequest() {
        return mixRequest;
    }

    // 混合搜索定制参数对象
    public void setMixRequest(MixSearchRequest mixRequest) {
        this.mixRequest = mixRequest;
    }

    // 搜索类型
    public String getSearchType() {
        return searchType;
    }

    public int getGroundTruthMaxRecall() {
        return groundTruthMaxRecall;
    }

    public String getExtractText() {
        return extractText;
    }

    public int getExtractTextType() {
        return extractTextType;
    }

    public void setExtractInfo(String content, int type, int id, int groundTruthMaxRecall) {
        // processSearch calls this only when the additional attributes carry extractText. The
        // other values then default to type 0, id -1 and max recall 1.
        this.docId = id;
        this.extractText = content;
        this.extractTextType = type;
        this.groundTruthMaxRecall = groundTruthMaxRecall;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSearchPlugin(SearchPlugin searchPlugin) {
        this.searchPlugin = searchPlugin;
    }

    public SearchPlugin getSearchPlugin() {
        // Null until processSearch creates a plugin on a cache miss; it stays null on a cache hit.
        return searchPlugin;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    /**
     * Eliminate the influence of unnecessary parameters to calculate the MD5 value
     * 排除不必要的参数对 MD5 值计算的影响
     *
     * @param requestJson Request JSON object
     */
    public void setParamsDigest(JSONObject requestJson) {
        String digest = computeParamsDigest(requestJson);
        this.paramsDigest = digest;
    }

    public final String computeParamsDigest(JSONObject requestJson) {
        // remove page number, when searching different pages, MD5 is consistent
        if (requestJson.has("pageNum")) {
            // This also changes the caller's JSONObject. Example: {"q":"a","pageNum":2} and
            // {"q":"a","pageNum":3} both hash {"q":"a"} followed by the locale string.
            requestJson.remove("pageNum");
        }

        // digest covers the request and the current locale
        return DigestUtils.md5Hex(requestJson.toString() + Locale.getDefault().toString());
    }

    public String paramsDigest() {
        // Null until setParamsDigest is called.
        return paramsDigest;
    }

    public void setVectorRecallInfo(VectorRecallInfo vectorRecallInfo) {
        this.vectorRecallInfo = vectorRecallInfo;
    }

    //向量召回命中信息
    public VectorRecallInfo vectorRecallInfo;

    //获取向量召回结果信息
    public VectorRecallInfo getVectorRecallInfo() {
        return vectorRecallInfo;
    }

    public void setSyntaxRequest(SyntaxRequest request) {
        this.syntaxRequest = request;
    }

    public SyntaxRequest getSyntaxRequest() {
        return syntaxRequest;
    }

    /**
     * Replaces the whole map, including the empty one created with the object.
     */
    public void setSyntaxRequests(SparseArray<SyntaxRequest> recalls) {
        this.syntaxRequests = recalls;
    }

    /**
     * 搜索日志中记录的搜索数据源
     *
     * @return 搜索数据源
     */
    public String resolveSource() {
        // A null or empty callingApp falls back to sourceName, so logs name the caller when it is
        // known and the data source otherwise.
        if (TextUtils.isEmpty(callingApp)) {
            return sourceName;
        }
        return callingApp;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setRecallResultNum(int recallResultNum) {
        this.recallResultNum = recallResultNum;
    }

    public String getRequest() {
        return request;
    }

    /**
     * 每个stage阶段的具体耗时
     */
    @Keep
    public static class EachStageCost {
        /**
         * 表示所有 stage 总和
         */
        public static final String ALL_STAGE = "all";

        // cost
        private final long mCost;

        // stage name
        private final String mStage;

        /**
         * Copies the builder's values. A builder with no cost set gives 0, and one with no stage
         * gives null.
         */
        public EachStageCost(Builder stageCost) {
            this.mCost = stageCost.mCost;
            this.mStage = stageCost.mStage;
        }

        /**
         * 搜索阶段的 builder
         *
         * @return SearchContext.EachStageCost.Builder
         */
        public static Builder builder() {
            return new Builder();
        }

        @Override
        public String toString() {
            // This is the format of each entry in buildSummary's costs list, for example
            // stage[all] cost[80].
            return String.format("stage[%s] cost[%d]", mStage, mCost);
        }

        @Keep
        public static class Builder {

            private long mCost;
            private String mStage;

            /**
             * 设置
             *
             * @param cost cost
             * @return Builder
             */
            public Builder cost(long cost) {
                this.mCost = cost;
                return this;
            }

            public Builder stage(String stage) {
                this.mStage = stage;
                return this;
            }

            /**
             * 构造对象，返回 EachStageCost
             *
             * @return EachStageCost
             */
            public EachStageCost build() {
                return new EachStageCost(this);
            }
        }
    }

    public void recordStage(String stageName) {
        long cur = System.currentTimeMillis();
        // Example: built at 1000 ms and recorded at 1030 ms gives a cost of 30, and the next stage
        // counts from 1030.
        long cost = cur - mStartTimeMillis;
        // Moving the start forward keeps stages from overlapping, so their costs add up to the
        // time since construction.
        mStartTimeMillis = cur;
        SearchContext.EachStageCost eachStageCost = SearchContext.EachStageCost.builder().cost(cost).stage(stageName).build();
        // logger info
        DmpLog.debug(TAG, String.format("stage[%s] cost[%d]", stageName, cost));
        // Entries are appended in call order, after any "all" entry that buildSummary placed at
        // index 0.
        stageCosts.add(eachStageCost);
    }

    // to_log_string
    public String toLogString() {

        // Also adds or refreshes the total entry in stageCosts, through buildSummary.
        return buildSummary(false);
    }
}
