/*
 * Extends the base collector's read-time collection with a second provider query that fetches
 * extra records for the same id range and merges them into the result. collectOnReadData first
 * checks a back-off time kept in ScopedPrefs. It then builds query arguments from the smallest and
 * largest ids in the base data, queries the first extra Uri and merges the rows it returns.
 * Failures of that query raise a persisted counter, and the third one in a row blocks the extra
 * query for one day, while a later success clears the counter. needFilter decides for each cursor
 * row whether a file is dropped, based on the document filter configuration.
 */
package com.oplus.oss.bussiness.file.datacollector;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.SparseIntArray;

import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache;
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord;
import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.concurrent.TimeUnit;

public class FileDataCollector extends AbstractDataCollector {

    private static final String TAG = "FileDataCollector";

    private static final String ALLOW_QUERY_TIME_KEY = "FileDataCollector-AllowQueryTime";

    private static final String MAX_QUERY_ERROR_COUNT_KEY = "FileDataCollector-MaxQueryErrorCount";

    private static final int MAX_QUERY_ERROR_COUNT = 3;

    private static final String QUERY_ARG_TRIGGER_TYPE = "trigger_type";

    private static final String QUERY_ARG_FROM_ID = "from_id";

    private static final String QUERY_ARG_END_ID = "end_id";

    private static final String FIELD_FORMAT = "format";

    /**
     * Earliest wall-clock time in milliseconds at which the extra query may run. -1 means it has
     * not yet been read from ScopedPrefs and 0 means no limit. 1 marks an earlier failure below
     * the limit, which still allows querying because that time lies in the past.
     */
    private long mAllowQueryTime = -1;

    public FileDataCollector(int resourceId) {
        super(resourceId);
    }

    @Override
    public DataSet collectOnReadData() {
        DataSet dataSet = super.collectOnReadData();

        // An empty set has no ids to bound the extra query's range, so it is returned unchanged.
        if (dataSet.isEmpty()) {
            return dataSet;
        }

        // 1. check query time
        if (!allowQueryExtraData()) {
            return dataSet;
        }

        // 2.create arg
        Bundle args = createQueryArgs(dataSet);
        if (null == args) {
            return dataSet;
        }

        // 3. collect extra data
        Uri uri = mQueryRequest.getExtraUriList().get(0);
        DataSet moreDataSet = queryExtraData(uri, args);

        // 4. merge data
        dataSet.merge(moreDataSet);

        return dataSet;
    }


    private boolean allowQueryExtraData() {
        // The stored limit is read from ScopedPrefs only on the first call, because every later
        // assignment sets it to 0 or more; after that it is kept in memory.
        if (mAllowQueryTime < 0) {
            mAllowQueryTime = new ScopedPrefs(mResourceId).getLong(ALLOW_QUERY_TIME_KEY, 0);
        }
        long current = System.currentTimeMillis();
        if (current < mAllowQueryTime) {
            DmpLog.info(TAG, "allowQueryExtraData cur time " + current + " < " + mAllowQueryTime);
            return false;
        }
        return true;
    }

    private Bundle createQueryArgs(DataSet dataSet) {
        // Scans the values, not the keys, of the key array for the smallest and largest id; for
        // values 5, 12 and 9 the query runs from_id 5 to end_id 12.
        SparseIntArray sparseIds = dataSet.getKeyArray();
        int maxId = Integer.MIN_VALUE;
        int minId = Integer.MAX_VALUE;
        for (int i = 0; i < sparseIds.size(); i++) {
            int id = sparseIds.valueAt(i);
            if (id > maxId) {
                maxId = id;
            }
            if (id < minId) {
                minId = id;
            }
        }
        // If both bounds are still at their sentinels, the array was empty, so no extra query is
        // made.
        if (Integer.MIN_VALUE == maxId || Integer.MAX_VALUE == minId) {
            DmpLog.error(TAG, "createQueryArgs ignore extra data, data size:" + dataSet.size() + ", id size:"
                    + sparseIds.size() + ", max:" + maxId + ", min:" + minId);
            return null;
        }
        Bundle extras = new Bundle();
        extras.putLong(QUERY_ARG_FROM_ID, minId);
        extras.putLong(QUERY_ARG_END_ID, maxId);
        // trigger_type is 1 for the work named fullQueryWork and 0 for any other work.
        extras.putInt(QUERY_ARG_TRIGGER_TYPE, "fullQueryWork".equals(mWorkName) ? 1 : 0);
        return extras;
    }

    private DataSet queryExtraData(Uri uri, Bundle extras) {
        DataSet moreDataSet = new GeneralDataCache(mResourceId, mWorkName);
        int errorCount = 0;
        ScopedPrefs prefs = new ScopedPrefs(mResourceId);
        // try-with-resources closes the cursor however the block ends.
        try (Cursor cursor = ProviderUtils.queryOrThrow(uri, null, extras)) {
            int dataCount = 0;
            while (cursor.moveToNext()) {
                dataCount++;
                ResourceRecord data = new ResourceRecord(mResourceId, cursor);
                // Each row becomes a ResourceRecord keyed by its identification.
                moreDataSet.add(data.getIdentification(), data);
            }
            DmpLog.debug(TAG, "queryExtraData " + mResource + "[" + uri + "], count:" + dataCount);
        } catch (ExternalCommException ece) {
            // The stored count plus this failure. On the third failure in a row (count 3) the
            // allowed time moves 86,400,000 ms ahead, while counts 1 and 2 set it to 1 so the next
            // read may try again.
            errorCount = prefs.getInt(MAX_QUERY_ERROR_COUNT_KEY, 0) + 1;
            if (errorCount >= MAX_QUERY_ERROR_COUNT) {
                mAllowQueryTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
            } else {
                mAllowQueryTime = 1;
            }
            // Both values are persisted so the back-off outlives this instance, and any rows added
            // before the failure are still returned.
            prefs.putValue(ALLOW_QUERY_TIME_KEY, mAllowQueryTime);
            prefs.putValue(MAX_QUERY_ERROR_COUNT_KEY, errorCount);
            DmpLog.error(TAG, "queryExtraData error count:" + errorCount);
        } catch (Exception e) {
            DmpLog.error(TAG, "queryExtraData for " + mResource + " exception: " + e);
            throw new IndexDataErrorException("collectDataByUri for " + mResource + "\n" + DmpLog.formatThrowable(e),
                    6017, -1);
        }
        // A successful query after earlier failures resets the stored error count to 0 and lifts
        // the in-memory limit.
        if (errorCount == 0 && mAllowQueryTime > 0) {
            DmpLog.info(TAG, "queryExtraData clear err info");
            prefs.putValue(MAX_QUERY_ERROR_COUNT_KEY, 0);
            mAllowQueryTime = 0;
        }
        return moreDataSet;
    }

    /**
     * Returns true when a row must be dropped: a null cursor is always dropped, and without a
     * filter config every row is kept.
     */
    @Override
    public boolean needFilter(Cursor cursor) {
        if (null == cursor) {
            DmpLog.report(TAG, "needFilter null cursor");
            return true;
        }
        if (null == mDocFilterConfig) {
            return false;
        }

        // The checks run in order: a blocked relative path or a disallowed file path drops the
        // row, an allowed media type or format keeps it, and otherwise the display name's suffix
        // decides.
        String relativePath = cursor.getString(cursor.getColumnIndex(FileColumns.RELATIVE_PATH));
        if (mDocFilterConfig.blockedPath(relativePath)) {
            return true;
        }

        String path = cursor.getString(cursor.getColumnIndex(FileColumns.DATA));
        if (!mDocFilterConfig.allowedFile(path)) {
            return true;
        }

        int mediaType = cursor.getInt(cursor.getColumnIndex(FileColumns.MEDIA_TYPE));
        if (mDocFilterConfig.allowedType(mediaType)) {
            return false;
        }

        int format = cursor.getInt(cursor.getColumnIndex(FIELD_FORMAT));
        if (mDocFilterConfig.allowedFormat(format)) {
            return false;
        }

        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        return !mDocFilterConfig.allowedSuffix(displayName);
    }
}
