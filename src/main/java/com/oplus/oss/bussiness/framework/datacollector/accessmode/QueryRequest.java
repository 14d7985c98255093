/*
 * Holds the paging state of one content query for a configured resource. The constructor reads the
 * resource name, access mode and batch size from ConfigManager. Callers shape the selection
 * through putQueryArg and addCondition. buildQueryArgs then writes an offset/count limit for the
 * current batch into the same query-args bundle. nextBatch and setFinished move the mutable
 * batchLoop and finished fields along, so one instance follows one pass through the batches.
 */
package com.oplus.oss.bussiness.framework.datacollector.accessmode;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.resource.AccessMode;

import java.util.List;

public class QueryRequest {
    public final int resourceId;
    public final String resource;
    public final AccessMode accessMode;
    public final Bundle queryArgs;
    public final int queryLimit;
    /**
     * Zero-based batch index, which buildQueryArgs multiplies by queryLimit to get the row offset.
     */
    public int batchLoop = 0;
    public boolean finished = false;

    public QueryRequest(int resourceId, Bundle args) {
        this.resourceId = resourceId;
        this.resource = ConfigManager.getInstance().getResource(resourceId);
        this.accessMode = ConfigManager.getInstance().getResourceConfig(resourceId).getAccessMode();
        // A bundle passed in by the caller is stored as it is, so later puts by this class also
        // show up in the caller's bundle.
        this.queryArgs = (args == null) ? new Bundle() : args;
        WorkConfig workConfig = ConfigManager.getInstance().getWorkConfig(resourceId);
        // Without a work config the limit is 0, and buildQueryArgs then adds no paging at all.
        this.queryLimit = (workConfig != null) ? workConfig.getQueryBatch() : 0;
    }

    public void putQueryArg(String key, String value) {
        queryArgs.putString(key, value);
    }

    /**
     * ANDs "column = ?" into the SQL selection of the query args, once per column.
     */
    public void addCondition(String column, String value) {
        String condition = column + " = ?";
        String selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        // If the column is already constrained, the new value is dropped, so a second call with a
        // different value keeps the first value.
        if (selection != null && containsCondition(selection, condition)) {
            return;
        }
        String[] args = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        String[] newArgs = args == null ? new String[1] : java.util.Arrays.copyOf(args, args.length + 1);
        newArgs[newArgs.length - 1] = value;
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                selection == null || selection.isEmpty() ? condition : "(" + selection + ") AND " + condition);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, newArgs);
    }

    /**
     * Counts a match only at the start of selection or after a character that is not a letter,
     * digit or underscore. So "id = ?" is not found in "user_id = ?": it occurs at index 5, which
     * is preceded by '_', and the next search from index 6 finds nothing.
     */
    private static boolean containsCondition(String selection, String condition) {
        int index = selection.indexOf(condition);
        while (index >= 0) {
            if (index == 0) {
                return true;
            }
            char before = selection.charAt(index - 1);
            if (!Character.isLetterOrDigit(before) && before != '_') {
                return true;
            }
            index = selection.indexOf(condition, index + 1);
        }
        return false;
    }

    public Uri getBaseUri() {
        return accessMode.getBaseUri();
    }

    public List<Uri> getExtraUriList() {
        return accessMode.getExtraUriList();
    }

    public String[] getProjection() {
        return queryArgs.getStringArray("query-arg-projection");
    }

    public Bundle buildQueryArgs() {
        if (queryLimit > 0) {
            // "offset,count" for the current batch
            String validParam = queryLimit * batchLoop + "," + queryLimit;
            queryArgs.putString("limit", validParam);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_LIMIT, validParam);
        }
        return queryArgs;
    }

    public int getQueryLimit() {
        return queryLimit;
    }

    public boolean isFinished() {
        return finished;
    }

    public void nextBatch() {
        this.batchLoop += 1;
    }

    public void setFinished(boolean finished) {
        DmpLog.debug("QueryRequest", "setFinished:" + finished);
        this.finished = finished;
    }

    @Override
    public String toString() {
        return "QueryRequest{" +
                "TAG=" + "QueryRequest" +
                ", mResourceId=" + resourceId +
                ", mResource=" + resource +
                ", mAccessMode=" + accessMode +
                ", mQueryArgs=" + queryArgs +
                ", mQueryLimit=" + queryLimit +
                ", mBatchLoop=" + batchLoop +
                ", mFinished=" + finished +
                '}';
    }
}
