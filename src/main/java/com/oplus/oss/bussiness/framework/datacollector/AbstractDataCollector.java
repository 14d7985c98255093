/*
 * Reads one resource's rows from a content provider in batches and turns them into records held in
 * a data set. It then marks each record new or changed and charges the batch against a background
 * quota. A caller first calls reset with a work name and extras; this builds the query request and
 * may look up a quota record. collect then runs the read, diff and quota steps in that order, and
 * returns null once the query request is finished. Subclasses can override needFilter to drop
 * rows, and the same test drives the filtered counts.
 */
package com.oplus.oss.bussiness.framework.datacollector;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.oplus.oss.bussiness.BackgroundManager;
import com.oplus.oss.bussiness.BackgroundManager.QuotaRecord;
import com.oplus.oss.bussiness.file.MediaUris;
import com.oplus.oss.bussiness.framework.datacollector.accessmode.QueryRequest;
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache;
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.DocFilterConfig;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.Arrays;
import java.util.UUID;

public abstract class AbstractDataCollector implements DataCollector {
    private static final String TAG = "AbstractDataCollector";
    protected final int mResourceId;
    protected final String mResource;
    protected final DocFilterConfig mDocFilterConfig;
    protected String mWorkName;
    /**
     * Configured document limit; going over it is only logged and does not cap the batch.
     */
    protected int mDocCountLimit;

    /**
     * Created by reset; collect, isFinished and setFinished all dereference it, so reset must run
     * first. It also carries the paging position and the finished flag.
     */
    protected QueryRequest mQueryRequest;
    /**
     * Null when no quota applies (see getQuotaRecord), in which case quota checks are skipped.
     */
    protected QuotaRecord mQuotaRecord;
    /**
     * When false, a batch with no rows at all, filtered or not, throws ExternalCommException with
     * code 6002.
     */
    protected boolean mDataNullable;

    /**
     * Loads the filter, limit and nullability settings from configuration for this resource id;
     * the work name stays null until reset.
     */
    public AbstractDataCollector(int resourceId) {
        this.mResourceId = resourceId;
        this.mResource = ConfigManager.getInstance().getResource(resourceId);
        mDocFilterConfig = ConfigManager.getInstance().getIndexConfig(resourceId).getDocFilterConfig();
        mDocCountLimit = ConfigManager.getInstance().getWorkConfig(resourceId).getLimit();
        mDataNullable = ConfigManager.getInstance().getWorkConfig(resourceId).getDataNullable();
    }

    //------------ DataCollector APIs ------------------------

    /**
     * 数据采集
     *
     * @return 经过指定条件采集后的数据集
     */
    @Override
    public final DataSet collect() {
        // A finished collector returns null rather than an empty set, so callers must check for
        // null.
        if (isFinished()) {
            DmpLog.report(TAG, "collect is already finished");
            return null;
        }

        DataSet data;

        data = collectOnReadData();

        // Diff runs on the whole batch and removes nothing, so unchanged records are still counted
        // by the quota step below.
        collectOnDiff(data);

        collectOnCheckQuota(data);

        return data;
    }

    //----------------- In collect() ----------------------------

    /**
     * 根据指定{@link #mQueryRequest}从数据源中读取数据
     *
     * @return 读取到的数据集
     */
    public DataSet collectOnReadData() {
        // try-with-resources closes the cursor even when the empty-batch check below throws.
        try (Cursor cursor = ProviderUtils.queryOrThrow(mQueryRequest.getBaseUri(), mQueryRequest.getProjection(),
                mQueryRequest.buildQueryArgs())) {
            GeneralDataCache dataCache = new GeneralDataCache(mResourceId, mWorkName);

            while (cursor.moveToNext()) {
                // Filtered rows are counted but not kept; they still count toward the batch size
                // used for paging below.
                if (needFilter(cursor)) {
                    dataCache.addFilteredCount(1);
                    continue;
                }

                ResourceRecord resourceRecord = new ResourceRecord(mResourceId, cursor);
                dataCache.add(resourceRecord.getIdentification(), resourceRecord);
            }

            int filteredCount = dataCache.getFilteredCount();
            if (filteredCount > 0) {
                BuriedManager.getInstance().addWorkStatus(UUID.randomUUID(), "filter-" + mResource + " data num:" + filteredCount);
            }

            // The count includes filtered rows so that it matches the rows the cursor returned;
            // e.g. 480 kept plus 20 filtered gives 500.
            int count = dataCache.size() + filteredCount;
            // Only logged; the batch is still returned whole.
            if (count > mDocCountLimit) {
                DmpLog.error(TAG, "collectOnReadData count:" + count + ", limit:" + mDocCountLimit);
            }

            if (!mDataNullable && (count == 0)) {
                throw new ExternalCommException("collectOnReadData for " + mResource + " failed, cursor empty",
                        new RuntimeException(), 6002, -1);
            }
            // 判断是查询是否完全(查询到末尾包括空查询)
            if (count == mQueryRequest.getQueryLimit()) {
                // A full batch (e.g. 500 rows for a query limit of 500) means more rows may
                // follow, so the request moves to the next batch. A short or empty batch, such as
                // 320 rows, ends the query.
                mQueryRequest.nextBatch();
            } else {
                mQueryRequest.setFinished(true);
            }

            DmpLog.info(TAG, "collectOnReadData valid:" + dataCache.size() + ", invalid:" + filteredCount);

            return dataCache;
        }
    }

    /**
     * 根据工作类型，和数据表的checksum判断取得一个diff集
     * @param data 来源数据
     */
    public void collectOnDiff(DataSet data) {
        // Null or empty batches are left unmarked.
        if (data == null || data.isEmpty()) {
            DmpLog.report(TAG, "collectOnDiff no data:" + data);
            return;
        }

        String diffMode = ConfigManager.getInstance().getWorkConfig(mResourceId).getDiffMode();
        DmpLog.debug(TAG, "collectOnDiff resource:" + mResource + ", diff:" + diffMode + ", work:" + mWorkName);

        // A diff mode of add overrides the work name and treats every record as new.
        if ("add".equals(diffMode)) {
            data.markAllNew(data.getKeyArray());
        } else {
            // Add and init works mark everything new, and change-driven works mark everything
            // changed. Only fastSync and fullQuery works compare checksums with the index; any
            // other name leaves records unmarked.
            switch (mWorkName) {
                case "addWork":
                case "initWork":
                    data.markAllNew(data.getKeyArray());
                    break;
                case "onChangeWork":
                case "onReceiveWork":
                case "updateWork":
                    data.markAllChanged(data.getKeyArray());
                    break;
                case "fastSyncWork":
                case "fullQueryWork":
                    diffByChecksum(data);
                    break;
                default:
                    DmpLog.info(TAG, "collectOnDiff ignore");
                    break;
            }
        }
    }

    /**
     * 根据配额限制，更新已用配额
     *
     * @param data 已采集的数据集
     */
    public void collectOnCheckQuota(DataSet data) {
        // Without a quota record, as in foreground or exempt works, nothing is charged.
        if (mQuotaRecord == null || data == null || data.isEmpty()) {
            DmpLog.info(TAG, "collectOnCheckQuota ignore, data:" + data + ", quota:" + mQuotaRecord);
            return;
        }

        // Every record kept in the batch is charged, whether or not the diff marked it, but
        // filtered rows are not; e.g. 40 records add 40 to the used count.
        int usedCount = data.size();
        mQuotaRecord.setUsedCount(mQuotaRecord.getUsedCount() + usedCount);
        // A failed persist is only logged; the in-memory count has already been raised and the
        // remaining-quota check still runs.
        if (!BackgroundManager.persistQuotaUsage(mQuotaRecord)) {
            DmpLog.error(TAG, "collectOnCheckQuota failed");
        }

        int count = mQuotaRecord.getLeftQuota();
        DmpLog.debug(TAG, "collectOnCheckQuota used:" + usedCount + ", left:" + count);

        // Once no quota remains the request is marked finished, so the next collect returns null
        // even if more rows exist.
        if (count <= 0) {
            setFinished();
        }
    }

    /**
     * 用于过滤ResourceRecord
     *
     * @param cursor cursor
     * @return true:filtered; false:left
     */
    public boolean needFilter(Cursor cursor) {
        // The default keeps every row; an override changes both collectOnReadData and
        // getDataCountByFilter, which share this test.
        return false;
    }

    /**
     * Starts a new work run by replacing the query request, so paging state from an earlier run is
     * discarded, and then re-evaluates the quota.
     */
    @Override
    public void reset(String workName, Bundle extra) {
        mWorkName = workName;
        mQueryRequest = new QueryRequest(mResourceId, extra);
        mQuotaRecord = getQuotaRecord();

        // No quota record means an unlimited quota. A record already at zero or below finishes the
        // collector before any read, so collect returns null at once.
        int quota = mQuotaRecord == null ? Integer.MAX_VALUE : mQuotaRecord.getLeftQuota();
        DmpLog.debug(TAG, "reset quota:" + quota);

        if (quota <= 0) {
            setFinished();
        }
    }

    @Override
    public boolean isFinished() {
        return mQueryRequest.isFinished();
    }

    public void setFinished() {
        mQueryRequest.setFinished(true);
    }

    /**
     * @return [数据源中的记录数, 0]
     */
    @Override
    public int[] getDataCount() {
        // Index 0 stays -1 when the provider returns no cursor; index 1 is always 0 here.
        int[] dataCount = {-1, 0};
        try (Cursor cursor = ProviderUtils.query(
                ConfigManager.getInstance().getResourceConfig(mResourceId).getAccessMode().getBaseUri(), null, null)) {
            if (cursor != null) {
                dataCount[0] = cursor.getCount();
            }
        }
        DmpLog.info(TAG, "getDataCount:" + Arrays.toString(dataCount));
        return dataCount;
    }

    @Override
    public int[] getDataCountByFilter() {
        int[] dataCount = {-1, 0};
        try (Cursor cursor = ProviderUtils.query(
                ConfigManager.getInstance().getResourceConfig(mResourceId).getAccessMode().getBaseUri(), null, null)) {
            if (cursor != null) {
                int totalCount = 0;
                int filterCount = 0;
                while (cursor.moveToNext()) {
                    if (needFilter(cursor)) {
                        filterCount += 1;
                    } else {
                        totalCount += 1;
                    }
                }
                // Result is [all rows, rows kept by needFilter]; e.g. 10 rows with 3 filtered give
                // [10, 7], and no cursor leaves [-1, 0].
                dataCount[0] = totalCount + filterCount;
                dataCount[1] = totalCount;
            }
        }
        DmpLog.info(TAG, "getDataCountByFilter:" + Arrays.toString(dataCount));
        return dataCount;
    }

    /**
     * 从MediaStore的files表获取符合条件的Id列表。
     */
    @Override
    public int[] getMediaIdFromMediaStore(Bundle queryArgs) {
        int[] ids;
        String projection = "_id";
        try (Cursor cursor = ProviderUtils.queryOrThrow(MediaUris.filesUri, new String[]{projection}, queryArgs)) {
            int columnIndex = cursor.getColumnIndex(projection);
            // A cursor without an _id column throws ExternalCommException with code 16003 instead
            // of returning ids.
            if (-1 == columnIndex) {
                String message = "getMediaIdFromMediaStore columns:" + Arrays.toString(cursor.getColumnNames());
                DmpLog.error(TAG, message);
                throw new ExternalCommException(message, new RuntimeException(), 16003);
            }
            int count = cursor.getCount();
            // The array is sized from getCount before iterating, and each row fills the next slot.
            ids = new int[count];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i] = cursor.getInt(columnIndex);
                i++;
            }
            DmpLog.debug(TAG, "getMediaIdFromMediaStore for " + mResource + ", count:" + count + ", i:" + i);
        }
        return ids;
    }

    private QuotaRecord getQuotaRecord() {
        // Init and fast-sync works, and any work while the app is in the foreground, run without a
        // quota.
        if ("initWork".equals(mWorkName) || "fastSyncWork".equals(mWorkName) || !BackgroundManager.isAppInBackground()) {
            DmpLog.info(TAG, "getQuotaRecord ignored");
            return null;
        }

        DmpLog.info(TAG, "getQuotaRecord");

        return BackgroundManager.requireQuotaRecord(mResource);
    }

    //------------- 差异集计算（计算获得更新和新增的数据） -----------------------

    /**
     * 基于校验和（checksum）来获取差异集，并标记记录到{@link DataSet}中
     * <pre>
     * 1. 将被扫描到的数据的标识（索引库中存储的identification）转换为字符串id数组{@link #convert2StringArray(DataSet)}
     * 2. 使用字符串id数组到索引库中获取对应的校验和数组，获取不到时全部标记为新增。
     * 3. 遍历旧的校验和数组，跟数据集中的校验和进行对比
     *    3.1 如果相同，跳过此条数据
     *    3.2 如果不同，则判断旧校验和是否为-1
     *        3.2.1 如果是，则此记录为新增记录，标记为{@link DataSet#markNew(int)}
     *        3.2.2 如果不是，则此记录为变更记录，标记为{@link DataSet#markChanged(int)}
     * 4. 数据集中的数据不做剔除操作
     * </pre>
     */
    private void diffByChecksum(DataSet dataSet) {
        SparseIntArray keyArray = dataSet.getKeyArray();
        String[] idStrArray = convert2StringArray(dataSet);
        // Stored checksums are looked up by identification string, with -1 passed as the default
        // value.
        long[] oldCheckSums = DatabaseManager.getInstance().getLongIds(mResourceId, idStrArray, -1L);
        // If no checksums come back, every record is treated as new.
        if (oldCheckSums == null || oldCheckSums.length == 0) {
            dataSet.markAllNew(keyArray);
            return;
        }

        // The i-th stored checksum is paired with keyArray.get(i). Equal checksums leave the
        // record unmarked, -1 marks it new, and any other difference marks it changed; e.g. stored
        // 17 against new 23 gives changed.
        for (int i = 0, len = oldCheckSums.length; i < len; i++) {
            int id = keyArray.get(i);
            long newCheckSum = dataSet.getChecksum(id);
            long oldCheckSum = oldCheckSums[i];
            if (newCheckSum == oldCheckSum) {
                continue;
            }

            if (-1L == oldCheckSum) {
                dataSet.markNew(id);
            } else {
                dataSet.markChanged(id);
            }
        }
    }

    /**
     * Builds one identification string per key, in key-array order, so the result lines up index
     * by index with the checksum lookup.
     */
    private String[] convert2StringArray(DataSet<ResourceRecord> dataSet) {
        SparseIntArray keyArray = dataSet.getKeyArray();
        int count = keyArray.size();
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            // The index stores the identification itself, while a string one is keyed here by its hash.
            ids[i] = String.valueOf(dataSet.get(keyArray.get(i)).getIdentificationValue());
        }
        return ids;
    }
}
