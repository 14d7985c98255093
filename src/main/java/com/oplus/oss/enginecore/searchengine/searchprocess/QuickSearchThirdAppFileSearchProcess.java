/*
 * Searches local files and third-party app files for one request in parallel, then merges the
 * results by score and cuts out the requested page. search first rewrites the Bundle's request to
 * page 1 with pageNum × pageSize results, so each source returns enough for the merged page. Each
 * source's syntax request is stored in a map keyed by resource id. When the local-file source's
 * search context exists, it gets that map and is installed in SearchContextHolder. No non-empty
 * results gives null, one gives a slice of it, and more are merged by combineResults before
 * getPageRange picks the slice.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickSearchThirdAppFileSearchProcess implements SearchProcess{
    private static final String TAG ="QuickSearchThirdAppFileSearchProcess";
    @Override
    public CombinedResultList search(String queryArgs, Bundle queryFields, SearchIndex searchIndex) {
        // 并行检索本地文件和三方应用文件，合并结果后再分页
        DmpLog.debug(TAG, "queryArgs = " + queryFields);
        // A missing or empty "request" string fails with error code 10.
        String requestJson = queryFields.getString("request");
        if (TextUtils.isEmpty(requestJson)) {
            DmpLog.error(TAG, "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }

        //去除start重新计算 保证服务端有足够结果返回
        int pageSize;
        int pageNum;
        int resultNum;
        try {
            JSONObject requestJO = new JSONObject(requestJson);
            pageSize = requestJO.getInt("pageSize");
            pageNum = requestJO.getInt("pageNum");
            // 要返回的结果数
            resultNum = pageSize * pageNum;
            //从第一页起取 resultNum 条结果
            requestJO.put("pageNum", 1);
            requestJO.put("pageSize",  resultNum);
            //传递新的request
            queryFields.putString("request", requestJO.toString());
        } catch (JSONException e) {
            // Also thrown when "pageSize" or "pageNum" is missing, because JSONObject.getInt
            // throws JSONException for absent keys; the error code is 7.
            throw new IllegalRequestArgumentException("process request json fail, json format not legal",
                    7);
        }
        List<IndexSearchWay> indexSearchWayList = new ArrayList<>();
        indexSearchWayList.add(new LocalFileIndexSearchWay(searchIndex));
        // Constructed with pageNum 1 and the caller's original pageSize.
        indexSearchWayList.add(new ThirdAppFileIndexSearchWay(1, pageSize));
        // Holds the local-file context written from a parallel-stream thread; a lambda cannot
        // assign a plain local variable.
        AtomicReference<SearchContext> contextAtomicReference = new AtomicReference<>();
        SparseArray syntaxRequestMap = new SparseArray<>();
        List<CombinedResultList> resultLists = indexSearchWayList.parallelStream().map(indexSearchWay -> {
            try {
                CombinedResultList resultList = indexSearchWay.search(queryArgs, queryFields);
                // SparseArray 非线程安全，并行检索时需同步写入
                synchronized (syntaxRequestMap) {
                    syntaxRequestMap.set(indexSearchWay.getResourceId(), indexSearchWay.getSearchContext().getSyntaxRequest());
                }
                // Only the local-file way's context is kept and later installed as the shared
                // context.
                if (indexSearchWay instanceof LocalFileIndexSearchWay) {
                    contextAtomicReference.set(indexSearchWay.getSearchContext());
                }
                DmpLog.debug(TAG, "search way name = " + indexSearchWay.getWayName() + " , result length = "
                        + (resultList == null ? 0 : resultList.getSize()) + " , resourceName = " + OSSConfig.getInstance().getResource(indexSearchWay.getResourceId()));
                return resultList;
            } catch (Exception e) {
                // A failing way is logged and turned into null, which the filter below drops, so
                // the other way's results still come back.
                DmpLog.error(TAG, "recall error: " + e.getMessage());
                return null;
            }
        }).filter((resultList -> resultList != null && resultList.getSize() > 0)).collect(Collectors.toList());
        SearchContext localSearchContext = contextAtomicReference.get();
        if (localSearchContext != null) {
            localSearchContext.setSyntaxRequests(syntaxRequestMap);
            SearchContextHolder.setContext(localSearchContext);
        }
        // Both ways failing, or both returning nothing, gives null rather than an empty list.
        if (resultLists == null || resultLists.isEmpty()) {
            DmpLog.debug(TAG,"search two way is all empty");
            return null;
        } else if (resultLists.size() == 1) {
            CombinedResultList resultList = resultLists.get(0);
            DmpLog.debug(TAG, "search two way , only a way has data , resource id is " +
                    resultList.getIndexId());
            // With one source left, its list is paged directly and no merge is done.
            Pair<Integer, Integer> range = getPageRange(resultList, pageNum, pageSize);
            return resultList.slice(range.first, range.second);
        }
        // Used as the initial capacity of the PriorityQueue in combineResults, which throws
        // IllegalArgumentException for a capacity below 1.
        CombinedResultList combinedResultList = combineResults(resultLists,
                Math.max(resultNum, pageSize));
        Pair<Integer, Integer> range = getPageRange(combinedResultList, pageNum, pageSize);
        return combinedResultList.slice(range.first, range.second);
    }

    /**
     * 分页逻辑抽取
     */
    public final Pair<Integer, Integer> getPageRange(CombinedResultList resultList, int pageNum, int pageSize) {
        DmpLog.debug(TAG, "pageNum = " + pageNum + " , pageSize = " + pageSize);
        int requestResultStartPos = resultList.getStart();
        int start = (pageNum - 1) * pageSize - requestResultStartPos;
        DmpLog.debug(TAG, "requestResultStartPos = " + requestResultStartPos);
        if (start >= resultList.getTotalCount() && pageNum > 1) {
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("pageSize", pageSize);
            paramsMap.put("pageNum", pageNum);
            paramsMap.put("requestResultStartPos", requestResultStartPos);
            paramsMap.put("start", start);
            paramsMap.put("ResultTotalNum", resultList.getTotalCount());
            DmpLog.error(TAG, paramsMap.toString());
            //页码超出结果数时主动抛错
            throw new IllegalRequestArgumentException("page Number is to larger, not enough results",
                    2);
        }
        int end = Math.min(pageSize + start, resultList.getSize());
        DmpLog.debug(TAG, "start = " + start + " , end = " + end);
        return new Pair<>(start, end);
    }

    /** 合并两次检索的结果
     */
    public final CombinedResultList combineResults(List<CombinedResultList> resultLists, int resultNum) {
        // Null or empty input gives an empty result list, not null.
        if (resultLists == null || resultLists.isEmpty()) {
            DmpLog.debug(TAG, "combine result list is empty");
            return CombinedResultList.empty();
        }
        // The reversed comparison turns the queue into a max-heap on score, so polling yields
        // documents in descending score order; documents with equal scores come out in no fixed
        // order.
        PriorityQueue<CombineDocInfo> docInfos = new PriorityQueue<>(resultNum,
                (o1, o2) -> Double.compare(o2.getScore(), o1.getScore()));
        SparseArray<Byte> extendsTypeMaskMap = new SparseArray<>();

        boolean hasExtend = false;
        for (CombinedResultList resultList : resultLists) {
            // Null entries are skipped, so a list holding only nulls yields an empty combined
            // result.
            if (resultList == null) {
                DmpLog.debug(TAG, "data of a way exist empty data");
                continue;
            }
            int resourceId = resultList.getIndexId();
            byte extendsTypeMask = resultList.getRecallMask();
            DmpLog.debug(TAG, "resourceName = " + OSSConfig.getInstance().getResource(resourceId) +
                    " , extendsTypeMask = " + extendsTypeMask);
            // Keyed by resource id, so a later list with the same id replaces the earlier mask.
            extendsTypeMaskMap.put(resourceId, extendsTypeMask);

            // Payloads are flagged on the merged list if any input list has them.
            hasExtend = hasExtend || resultList.hasPayloadsFlag();
            DmpLog.debug(TAG, "hasExtend = " + hasExtend);
            for (CombineDocInfo docInfo : resultList) {
                // Every document is queued with no check for duplicate doc ids, so a document
                // found by both ways appears twice.
                docInfos.offer(docInfo);
                DmpLog.debug(TAG, "before combine doc = " + docInfo.getDocId());
            }
        }
        List<CombineDocInfo> docInfoList = new ArrayList<>();
        // 按优先级顺序依次取出
        while (!docInfos.isEmpty()) {
            CombineDocInfo docInfo = docInfos.poll();
            docInfoList.add(docInfo);
            DmpLog.debug(TAG, "after combine doc = " + docInfo.getDocId());
        }
        return CombinedResultList.fromItems(extendsTypeMaskMap, hasExtend, docInfoList);
    }
}
