/*
 * Keeps the settings search index in step with the settings search provider, and acts only under a
 * Chinese locale; elsewhere each entry point that checks the locale logs and returns true. Init
 * and update both clear the resource's index and refill it through the parent class inside one
 * database transaction on mResourceId, then run vectorization after that transaction closes.
 * Locale and package broadcast actions ask the provider to rebuild its full index, and the
 * provider's index-finished URI, seen in doOnChangeWork, triggers an update. Statistics compare
 * collected, filtered and stored counts.
 */
package com.oplus.oss.bussiness.settings.work;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.WorkerParameters;

import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.indexengine.IndexHelper;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsOneTimeWorker extends TextProcessAbstractWork {

    private static final String TAG = "SettingsOneTimeWorker";

    private static final String ORIGIN_DATA_COUNT = "settings";

    private static final String FILTER_NUMBER = "filterNumber";

    private static final String VALID_DMP_COUNT = "validDmp";

    private static final String INVALID_DMP_COUNT = "invalidDmp";

    public SettingsOneTimeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public boolean doInitWork() {
        // A non-Chinese locale returns true, so the skip is reported as success rather than
        // failure.
        if(!LocaleUtils.isChineseLocale()) {
            DmpLog.report(TAG, "doInitWork failed, isSimplifiedChinese: false!");
            return true;
        }

        IndexHelper.fetchNonIndexSettings();
        int indexInitStatus = IndexStatusManager.getInstance().getInitStatus(mResource);
        // Only init statuses other than 0 and 3 rebuild the index; those two values log and return
        // true without touching the database.
        if (indexInitStatus != 0 && indexInitStatus != 3) {
            DatabaseManager databaseMgr = DatabaseManager.getInstance();
            databaseMgr.beginTransaction(mResourceId);

            try {
                // Clearing and refilling share one transaction; returning false from inside the
                // try still reaches the finally, so endTransaction runs without
                // markTransactionSuccessful having been called.
                boolean clearRet = IndexWriter.clearIndex(mResourceId);
                if (!clearRet) {
                    DmpLog.error(TAG, "doInitWork clear failed");
                    return false;
                }

                boolean addRet = super.doInitWork();
                if (!addRet) {
                    DmpLog.error(TAG, "doInitWork failed");
                    return false;
                }

                databaseMgr.markTransactionSuccessful(mResourceId);
            } finally {
                databaseMgr.endTransaction(mResourceId);
            }

            // Vectorization runs only after the transaction has ended, and its result is not
            // checked here, so init reports true once the index has been rebuilt.
            doVectorizeWork();
            return true;
        } else {
            DmpLog.report(TAG, "settings indexInitStatus is " + indexInitStatus + ", init return");
            return true;
        }
    }

    @Override
    public boolean doUpdateWork() {
        if (!LocaleUtils.isChineseLocale()) {
            DmpLog.report(TAG, "doUpdateWork failed, unsupported language!");
            return true;
        }

        DatabaseManager databaseMgr = DatabaseManager.getInstance();
        databaseMgr.beginTransaction(mResourceId);
        try {
            // Same clear-then-add sequence as doInitWork, but here the init status is also reset
            // before the transaction is marked successful, and only when clearing and adding both
            // succeeded.
            boolean clearRet = IndexWriter.clearIndex(mResourceId);
            if (!clearRet) {
                DmpLog.error(TAG, "submitDataCache clear failed");
                return false;
            }

            boolean addRet = super.doUpdateWork();
            if (!addRet) {
                DmpLog.error(TAG, "submitDataCache add failed");
                return false;
            }

            IndexStatusManager indexStatusMgr = IndexStatusManager.getInstance();
            int indexInitStatus = indexStatusMgr.getInitStatus(mResource);
            // A status already at 0 is left as is; any other value, for example 3, is set to 0.
            if (indexInitStatus != 0) {
                indexStatusMgr.setStatus(mResource, 0);
            }

            databaseMgr.markTransactionSuccessful(mResourceId);
        } finally {
            databaseMgr.endTransaction(mResourceId);
        }

        // Unlike doInitWork, the vectorization result becomes this method's result.
        return doVectorizeWork();
    }

    @Override
    public boolean doFullQueryWork() {
        // A full query is handled as an ordinary update: clear, re-add and vectorize.
        return doUpdateWork();
    }

    @Override
    public boolean doOnChangeWork() {
        StringBuilder sbLog = new StringBuilder();
        sbLog.append("onChange, resource: ").append(mResource)
                .append(", resourceId: ").append(mResourceId)
                .append(" mExtras:").append(mExtras.toString());
        DmpLog.debug(TAG, sbLog.toString());

        // Only this index-finished notification URI triggers work; any other URI, or a non-Chinese
        // locale, is logged and ignored with a result of true.
        String targetStrUri = "content://com.android.settings.intelligence.OplusSearchProvider/notify/index_finished";
        String actualStrUri = mExtras.getString("uri");
        if (targetStrUri.equals(actualStrUri) && LocaleUtils.isChineseLocale()) {
            // mExtras is cleared before the update runs, and the update's result is discarded, so
            // this method returns true either way.
            mExtras = null;
            doUpdateWork();
        }

        return true;
    }

    @Override
    public boolean doOnReceiveWork() {
        if(!LocaleUtils.isChineseLocale()) {
            DmpLog.report(TAG, "onReceive unsupported language");
            return true;
        }

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("onReceive, resource: ").append(mResource)
                .append(", resourceId: ").append(mResourceId)
                .append(" mExtras:").append(mExtras.toString());
        DmpLog.debug(TAG, sbLog.toString());

        // A missing or empty action is logged as an error yet still returns true.
        String action = mExtras.getString("action");
        if (TextUtils.isEmpty(action)) {
            DmpLog.error(TAG, "onReceive, but action lost");
            return true;
        }

        switch (action) {
            case "android.intent.action.LOCALE_CHANGED":
            case "oplus.intent.action.PACKAGE_ADDED":
            case "oplus.intent.action.PACKAGE_REMOVED":
            case "android.intent.action.PACKAGE_ADDED":
            case "android.intent.action.PACKAGE_REMOVED":
            case "android.intent.action.PACKAGE_REPLACED":
            case "oplus.intent.action.PACKAGE_REPLACED":
                // Each listed locale or package action asks the settings provider, through
                // ContentResolver.call, to run make_full_index with extra_force set; any exception
                // from the call is rethrown as ExternalCommException carrying the resource and
                // code 16002.
                try {
                    Bundle arg = new Bundle();
                    arg.putBoolean("extra_force", true);
                    Uri providerUri = Uri
                            .parse("content://com.android.settings.intelligence.OplusSearchProvider");
                    ContentResolver contentResolver = ContextUtils.getContext().getContentResolver();
                    contentResolver.call(providerUri, "make_full_index", null, arg);
                } catch (Exception e) {
                    throw new ExternalCommException("external comm onReceive failed, resource: " + mResource,
                            e, 16002);
                }
                break;
            default:
                DmpLog.error(TAG, "onReceive nonsupport action: " + action);
                break;
        }
        
        return true;
    }

    @Override
    public void doStatistics(JSONObject statisticResult) {
        DatabaseManager databaseMgr = DatabaseManager.getInstance();

        try {
            // The collector's array gives the raw count in element 0 and a second count in element
            // 1; filterNumber is their difference, e.g. [120, 95] gives settings 120 and
            // filterNumber 25. Valid and invalid counts come from the database with the flag true
            // and false.
            int[] countArray = DataCollectorFactory.getDataCollector(mResource).getDataCountByFilter();
            statisticResult.put(ORIGIN_DATA_COUNT, countArray[0]);
            statisticResult.put(FILTER_NUMBER, countArray[0] - countArray[1]);
            statisticResult.put(VALID_DMP_COUNT, databaseMgr.getCountExcluding(mResourceId, true));
            statisticResult.put(INVALID_DMP_COUNT, databaseMgr.getCountExcluding(mResourceId, false));
        } catch (JSONException e) {
            // A failed put is logged, leaving statisticResult with whatever keys were added before
            // it.
            DmpLog.errorWithThrowable(TAG, "doStatistics failed, JSONException : ", e);
        }
    }
}
