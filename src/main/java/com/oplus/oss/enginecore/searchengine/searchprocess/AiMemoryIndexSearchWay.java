/*
 * Answers a search against the memory app's index for a caller package. search checks access
 * first, then lets AiMemoryRequestBuilder parse the Bundle's JSON "request" and build its parts.
 * Those parts are copied into a StandardSearchRequest, serialized back to JSON and handed to the
 * default search handler.
 */
package com.oplus.oss.enginecore.searchengine.searchprocess;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.AppAccessManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.server.search.SearchFactory;
import com.oplus.oss.server.search.StandardSearchRequest;

/**
 * Ai Memory Index Search Way
 */

public class AiMemoryIndexSearchWay implements IndexSearchWay {
    private static final String TAG = "AiMemoryIndexSearchWay";

    @Override
    public int getResourceId() {
        return OSSConfig.getInstance().getResourceId("com.oplus.aimemory#donate_AIMemory");
    }

    @Override
    public String getWayName() {
        return TAG;
    }

    @Override
    public CombinedResultList search(String callerPackageName, Bundle param) throws Exception {
        AppAccessManager accessManager = AppAccessManager.INSTANCE;
        // The access-control list is refreshed on every call, ahead of the visibility check below.
        accessManager.refreshAccessControlApps();
        // The search is refused only when both conditions hold: the caller is not the indexed
        // package itself, and that package is not visible. callerPackageName must be non-null,
        // because equals is called on it.
        if (!callerPackageName.equals("com.oplus.aimemory") && !accessManager.isVisible("com.oplus.aimemory")) {
            DmpLog.report(TAG, "app not visible, return empty list");
            return CombinedResultList.empty();
        }

        // A null or empty "request" goes to the else branch, which throws with code 10 rather than
        // returning an empty list.
        if (!TextUtils.isEmpty(param.getString("request"))) {
            AiMemoryRequestBuilder builder = new AiMemoryRequestBuilder(param);
            builder.build();
            // With no recall strategy nothing can be recalled, so an empty list is returned before
            // any request is built.
            if (builder.getRecallStrategies().isEmpty()) {
                DmpLog.report(TAG, "recall strategies is empty,  return empty list");
                return CombinedResultList.empty();
            }
            // Only the serialized request goes into this new Bundle, so other keys of param reach
            // the handler only through what the builder copied.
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
            // prepareSearch yields a pair, and only its first element, the result list, is
            // returned.
            return SearchFactory.createDefaultHandler(callerPackageName).prepareSearch(queryArgs).first;
        } else {
            DmpLog.error(TAG, "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }
    }
}
