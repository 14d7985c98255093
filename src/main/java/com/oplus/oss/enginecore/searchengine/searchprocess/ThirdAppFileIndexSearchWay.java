/*
 * Searches the third-party app file index. It checks that the Bundle holds a request JSON, then
 * lets ThirdAppFileRequestBuilder build settings from the same Bundle. Those settings are copied
 * into a StandardSearchRequest, which is serialized into a new Bundle under "request" and run
 * through the default search handler, and only the first part of the prepareSearch result is
 * returned.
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

public class ThirdAppFileIndexSearchWay implements  IndexSearchWay {

    /**
     * Set from the constructor; QuickSearchThirdAppFileSearchProcess passes 1 here and the
     * caller's page size below.
     */
    public int pageNum;

    public int pageSize;

    public ThirdAppFileIndexSearchWay(int pageNum, int pageSize) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    @Override
    public int getResourceId() {
        // Looks the id up in OSSConfig by a fixed key on each call.
        return OSSConfig.getInstance().getResourceId("com.coloros.filemanager#third_app_file");
    }

    @Override
    public CombinedResultList search(String queryArgs, Bundle queryFields) throws Exception {
        String requestJson = queryFields.getString("request");
        // A missing or empty request fails with code 10 before the builder runs.
        if (TextUtils.isEmpty(requestJson)) {
            DmpLog.error("ThirdAppFileIndexSearchWay", "process param fail, request is null");
            throw new IllegalRequestArgumentException("process param fail, request is null", 10);
        }

        ThirdAppFileRequestBuilder requestBuilder = new ThirdAppFileRequestBuilder(queryFields);
        // build() runs before any of the builder's getters is read below.
        requestBuilder.build();

        // A fresh Bundle carries only the serialized standard request, not the caller's other
        // fields.
        Bundle requestBundle = new Bundle();
        StandardSearchRequest.Builder standardRequestBuilder = new StandardSearchRequest.Builder();
        standardRequestBuilder
                .withOriginQuery(requestBuilder.getOriginQuery())
                .withUseSnapShot(requestBuilder.isUseSnapShot())
                .withTaskID(requestBuilder.getTaskID())
                .withColumnNames(requestBuilder.getColumnNames())
                .withFilters(requestBuilder.getFilters())
                .withIndex(requestBuilder.getIndex())
                .withPageNum(requestBuilder.getPageNum())
                .withPageSize(requestBuilder.getPageSize())
                .withRecallStrategies(requestBuilder.getRecallStrategies())
                .withRecallStrategyCombiner(requestBuilder.getCombiner())
                .withSearchPlugin(requestBuilder.getSearchPlugin())
                .withSorters(requestBuilder.getSorters());
        String requestJsonStr = GsonHelper.toJson(standardRequestBuilder.build());

        DmpLog.debug("ThirdAppFileIndexSearchWay", "requestJsonStr = " + requestJsonStr);
        requestBundle.putString("request", requestJsonStr);
        // The default handler is created from queryArgs, and only the first component of
        // prepareSearch's result is returned.
        return SearchFactory.createDefaultHandler(queryArgs).prepareSearch(requestBundle).first;
    }

    @Override
    public String getWayName() {
        return "ThirdAppFileIndexSearchWay";
    }
}
