/*
 * Collects recorder data for reads, either from JSON strings passed in the query arguments or,
 * when none are passed, through the parent collector. Each JSON string becomes a ResourceRecord
 * stored in a GeneralDataCache under its identification. getDataCount queries the resource's
 * provider for the id and text path columns. It reports the total row count and the number of rows
 * with a non-empty text path.
 */
package com.oplus.oss.bussiness.recorder.datacollector;

import android.database.Cursor;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache;
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.ResourceConfig;
import com.oplus.oss.enginecore.exception.NormalException;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderDataCollector extends AbstractDataCollector {
    private static final String TAG = "RecorderDataCollector";

    private static final String COLUMN_TEXT_PATH = "text_path";
    private static final String COLUMN_ID = "id";

    public RecorderDataCollector(int resId) {
        super(resId);
    }

    /**
     * Returns null when there are no query arguments or no "list" string array, and
     * collectOnReadData then falls back to the parent. A malformed string stops the loop at that
     * point. Records parsed before it stay in the set, and the error is logged and submitted as an
     * exception event wrapped in a NormalException.
     */
    private DataSet collectDataByExtras() {
        BaseBundle extras = mQueryRequest.queryArgs;
        if (extras == null) {
            DmpLog.error(TAG, "collectDataByExtras: extras is null");
            return null;
        }
        String[] dataList = extras.getStringArray("list");
        if (dataList == null) {
            DmpLog.error(TAG, "collectDataByExtras: data list is null");
            return null;
        }

        DataSet<ResourceRecord> dataSet;

        dataSet = new GeneralDataCache(mResourceId, mWorkName);

        try {
            for (String data : dataList) {
                JSONObject jsonObject = new JSONObject(data);
                DmpLog.wtf(TAG, "collectCustom data:" + jsonObject);
                ResourceRecord record = new ResourceRecord(mResourceId, jsonObject);
                // A later record with the same identification overwrites an earlier one in the
                // cache.
                dataSet.add(record.getIdentification(), record);
            }
        } catch (JSONException e) {
            String message = "collectDataByExtras error, dataList:" + Arrays.toString(dataList);
            DmpLog.errorWithThrowable(TAG, message, e);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 10000), message));
        }

        // Reached after success and after a JSON error, but not after either null-input return.
        mQueryRequest.setFinished(true);

        return dataSet;
    }

    @Override
    public DataSet collectOnReadData() {
        DataSet dataSet = collectDataByExtras();
        if (dataSet == null) {
            return super.collectOnReadData();
        }
        return dataSet;
    }

    @Override
    public int[] getDataCount() {
        // Index 0 holds the row count and index 1 holds the rows with a non-empty text path. Both
        // stay 0 when the query returns null. Example: rows whose text paths are "a", "" and null
        // give {3, 1}.
        int[] result = new int[2];
        ResourceConfig config = ConfigManager.getInstance().getResourceConfig(mResourceId);
        Cursor cursor = ProviderUtils.query(config.getAccessMode().getBaseUri(), new String[]{COLUMN_ID, COLUMN_TEXT_PATH}, null);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }
        try {
            result[0] = cursor.getCount();
            int textPathCount = 0;
            while (cursor.moveToNext()) {
                // Column 1 is the text path because of the projection order passed to the query.
                String textPath = cursor.getString(1);
                if (!TextUtils.isEmpty(textPath)) {
                    textPathCount++;
                }
            }
            result[1] = textPathCount;
        } catch (Throwable throwable) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable throwable1) {
                    throwable.addSuppressed(throwable1);
                }
            }
            throw throwable;
        }
        cursor.close();
        return result;
    }

}
