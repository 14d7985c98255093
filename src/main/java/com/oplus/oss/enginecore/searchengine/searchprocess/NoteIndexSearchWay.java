/*
 * Answers a search against the note index for a caller package. NoteRequestBuilder parses and
 * expands the Bundle's JSON "request", and its parts are copied into a StandardSearchRequest. That
 * request is serialized to JSON and handed to the default search handler. No access or visibility
 * check is made first.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.server.search.SearchFactory;
import com.oplus.oss.server.search.StandardSearchRequest;

/**
 * 便签搜索索引
 */

public class NoteIndexSearchWay implements IndexSearchWay {
    private static final String TAG = "NoteIndexSearchWay";

    @Override
    public int getResourceId() {
        // Resource ids are looked up by a key made of a package name, '#', and an index name.
        return OSSConfig.getInstance().getResourceId("com.coloros.note#note");
    }

    @Override
    public String getWayName() {
        return TAG;
    }

    @Override
    public CombinedResultList search(String callerPackageName, Bundle param) throws Exception {
        // param must be non-null. A null or empty "request" goes to the else branch, which logs
        // and throws IllegalRequestArgumentException with code 10.
        if (!TextUtils.isEmpty(param.getString("request"))) {
            NoteRequestBuilder builder = new NoteRequestBuilder(param);
            builder.build();
            // When the builder produced no recall strategies, an empty list is returned without
            // building or sending a request.
            if (builder.getRecallStrategies().isEmpty()) {
                return CombinedResultList.empty();
            }
            // Only the re-serialized request is put into this new Bundle; every other key of param
            // reaches the handler only through what the builder copied into the request.
            final Bundle queryArgs = new Bundle();
            StandardSearchRequest.Builder requestBuilder = new StandardSearchRequest.Builder();
            requestBuilder.withOriginQuery(builder.getOriginQuery())
                    .withUseSnapShot(builder.isUseSnapShot())
                    .withTaskID(builder.getTaskID())
                    .withColumnNames(builder.getColumnNames())
                    .withFilters(builder.getFilters())
                    .withIndex(builder.getIndex())
                    .withPageNum(builder.getPageNum())
                    .withPageSize(builder.getPageSize())
                    .withRecallStrategies(builder.getRecallStrategies())
                    .withRecallStrategyCombiner(builder.getCombiner())
                    .withSearchPlugin(builder.getSearchPlugin())
                    .withSorters(builder.getSorters())
                    .withHighlighters(builder.getHighlighters());
            String requestJsonStr = GsonHelper.toJson(requestBuilder.build());
            DmpLog.debug(TAG, "requestJsonStr = " + requestJsonStr);
            queryArgs.putString("request", requestJsonStr);
            // The handler's prepareSearch returns a pair, and its first element is the result list
            // returned here.
            return SearchFactory.createDefaultHandler(callerPackageName).prepareSearch(queryArgs).first;
        } else {
            DmpLog.error(TAG, "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }

    }
}
