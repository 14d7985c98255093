/*
 * Runs the gallery resource's one-time jobs by overriding the init, update, delete, clear,
 * receive, statistics, OCR-location and theme hooks of TextProcessAbstractWork. Index state from
 * IndexStatusManager decides whether init and update work run at all. Deletes and rebuilds first
 * drop the entries in the cached GalleryDataCollector and clear the address trie storage, then
 * change the index. OCR location filling reads metainfo rows in batches of 1000, matches each
 * row's OCR text against the address trie, and writes the matches back as JSON in one transaction
 * per batch.
 */
package com.oplus.oss.bussiness.gallery.work;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.oplus.oss.bussiness.framework.Dispatcher;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.datacollector.DataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.gallery.bucket.AiBucketApi;
import com.oplus.oss.bussiness.gallery.datacollector.GalleryDataCollector;
import com.oplus.oss.bussiness.gallery.location.AddressCharTrie;
import com.oplus.oss.bussiness.gallery.location.AddressTrieStorage;
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork;
import com.oplus.oss.common.DmpBroadcast;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DebugFlags;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.daemon.BusinessReceiver;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.ThemeTableAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 图库对外提供单次任务
 */

public class GalleryOneTimeWorker extends TextProcessAbstractWork {
    private static final String TAG = "GalleryOneTimeWorker";

    /**
     * Settings.System key read by isSupportAiImportFeature, where a value of 1 turns the feature
     * on and 0 is the default when the key is absent.
     */
    private static final String FEATURE_AI_IMPORT = "ai_memory_smart_collection_enable";
    private static final String GALLERY_TYPE = "type";
    /**
     * Values of the stored type field that doStatistics counts as pictures and as videos.
     */
    private static final String GALLERY_PHOTO_STR = "1";
    private static final String GALLERY_VIDEO_STR = "3";
    private static final int WRITE_DATABASES_RETRY_COUNT = 3;

    private static final String COMMA = ",";

    private static final String SPACE = " ";
    private static final String GALLERY_MEDIA_TYPE = "type";
    private static final String GALLERY_PIC_COUNT = "galleryPicCount";
    private static final String GALLERY_VIDEO_COUNT = "galleryVideoCount";
    private static final String DMP_PIC_COUNT = "dmpPicCount";
    private static final String DMP_VIDEO_COUNT = "dmpVideoCount";
    private static final String COLUMN_OCR_COM = "ocrCom";
    private static final String COLUMN_OCR_LOCATION_COM = "ocr_locationCom";
    private static final String QUERY_ARG_URI = "uri";

    /**
     * Matches each run of digits, which splitMediaId uses to pull media ids out of a selection
     * string.
     */
    private Pattern mPattern = Pattern.compile("\\d+");
    private AddressCharTrie addressTrie = null;
    private AddressTrieStorage trieStorageHelper = null;

    public GalleryOneTimeWorker(Context context,
                                WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public boolean doInitWork() {
        int indexInitStatus = IndexStatusManager.getInstance().getInitStatus(mResource);
        // For init status 0 or 3 the index is neither cleared nor rebuilt, and the method still
        // reports success.
        if(indexInitStatus == 0
                || indexInitStatus == 3) {
            DmpLog.report(TAG, "gallery indexInitStatus is " + indexInitStatus + ", init return");
            return true;
        }

        // The old index is cleared before the base init rebuilds it, and if clearing fails the
        // base init is not run.
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG, "doInitWork clear failed");
            return false;
        }
        boolean isInitialized = super.doInitWork();
        // The address trie is loaded after the base init, and the result of that load does not
        // change the returned value.
        AddressTrieStorage.Companion.obtain(ContextUtils.getContext()).loadTrie();
        return isInitialized;
    }

    @Override
    public boolean doUpdateWork() {
        // True when init was just dispatched (status -1) or the status is 3, and in both cases the
        // update is skipped but reported as done.
        if (triggerIndexIfNeeded()) {
            DmpLog.info(TAG, "doUpdateWork : resource is uninitialized or initializing,abandon this work");
            return true;
        }
        // An update needs a non-empty "selection" extra, and without one nothing is done and
        // success is returned.
        if (!checkParamsValid()) {
            DmpLog.info(TAG,
                "invalid updateWork params for [" + mResource + "], do nothing");
            return true;
        }
        return super.doUpdateWork();
    }

    @Override
    public boolean doClearIndexWork() {
        clearGalleryCache();
        return super.doClearIndexWork();
    }

    @Override
    public boolean doDeleteWork() {
        DmpLog.debug(TAG, "deleteFiles, resource: " + mResource
                + ", resourceId: " + mResourceId);
        // With no extras nothing is deleted and success is returned.
        if (mExtras != null) {
            String inCondition = mExtras.getString("selection");
            if (TextUtils.isEmpty(inCondition)) {
                DmpLog.error(TAG, "deleteFiles, selection is null");
                return true;
            }
            // For example, the selection "media_id IN (12, 345)" loses its spaces and yields the
            // ids ["12", "345"].
            String identifications[] = splitMediaId(inCondition);
            // Cached entries are dropped before the index rows, and the result of the index delete
            // is returned.
            removeGalleryCache(identifications);
            return galleryDeleteFiles(identifications);
        }
        return true;
    }

    @Override
    public boolean doFullDeleteWork() {
        clearGalleryCache();
        ThemeTableAdapter.Companion.getInstanceWithId(mResourceId).deleteInvalidRecords();
        return super.doFullDeleteWork();
    }

    @Override
    public void fillOcrLocationWork() {
        // Counts the valid rows that have non-empty OCR text but no location result yet, and this
        // count bounds how many batches are run.
        String strCountSql = "SELECT COUNT(*) FROM metainfo WHERE valid = 1 AND ocrCom IS NOT NULL AND ocrCom != '' " +
                "AND ocr_locationCom IS NULL";
        Cursor countCursor = DatabaseManager.getInstance().queryMetaByName(mResourceId, strCountSql);
        int count = 0;
        if (countCursor != null && countCursor.getCount() > 0 && countCursor.moveToFirst()) {
            count = countCursor.getInt(0);
        }
        if (countCursor != null) {
            countCursor.close();
        }
        DmpLog.report(TAG, "fillOcrLocationWork, size: " + count);
        if (count == 0) {
            return;
        }
        int batchSize = 1000;
        // Each pass reads from offset 0, because every row it handles gets ocr_locationCom set
        // (even to an empty string) and so leaves the IS NULL filter.
        String selectSql = "SELECT docID,ocrCom FROM metainfo WHERE valid = 1 AND ocrCom IS NOT NULL " +
                "AND ocrCom != '' AND ocr_locationCom IS NULL ORDER BY docID LIMIT 0," + batchSize;
        boolean moreBatch = false;
        // The loop ends when the count runs out or canExecMoreBatch returns non-zero, so a count
        // of 2500 gives passes at 2500, 1500 and 500, then stops at -500.
        while (count > 0 && !moreBatch) {
            Cursor cursor = DatabaseManager.getInstance().queryMetaByName(mResourceId, selectSql);
            Map<Integer, String> docIDMap = new HashMap<>();
            AddressCharTrie addressTrie;
            Gson gson = new Gson();
            try {
            if (cursor != null && cursor.getCount() > 0) {
                DmpLog.debug(TAG, "fillOcrLocationWork, cursor count: "
                        + cursor.getCount() + ", count: " + count);
                int docIDIndex = cursor.getColumnIndex("docID");
                int ocrComIndex = cursor.getColumnIndex("ocrCom");
                int indexID = 0;
                String content;
                while (cursor.moveToNext()) {
                    indexID = cursor.getInt(docIDIndex);
                    content = cursor.getString(ocrComIndex);
                    addressTrie = AddressTrieStorage.Companion
                            .obtain(ContextUtils.getContext()).loadTrie();
                    // Rows whose OCR text matches nothing are stored as an empty string, which
                    // marks them as done so later batches skip them.
                    Map<String, List<String>> resultMap = addressTrie.searchParagraph(content);
                    if (!resultMap.isEmpty()) {
                        String res = gson.toJson(resultMap);
                        docIDMap.put(indexID, res);
                    } else {
                        docIDMap.put(indexID, "");
                    }
                }
                cursor.close();
                // All results of this batch are written in one transaction.
                updateOcrLocationCom(docIDMap);
            } else {
                DmpLog.report(TAG, "fillOcrLocationWork, cursor is null or empty");
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Checked after every batch, so a non-zero answer stops the work between batches
            // rather than in the middle of one.
            moreBatch = mWork.canExecMoreBatch(mResource, mMethod) != 0;
            count -= batchSize;
            DmpLog.debug(TAG, "fillOcrLocationWork, moreBatch: " + moreBatch);
        }
    }

    /**
     * Acts only when the cached collector is a GalleryDataCollector, and ids that are not numbers
     * are skipped without stopping the loop.
     */
    private void removeGalleryCache(String[] removeIds) {
        if (removeIds == null || removeIds.length == 0) {
            return;
        }
        DataCollector dataCollector = DataCollectorFactory.getCachedDataCollector(mResource);
        if (dataCollector instanceof GalleryDataCollector) {
            GalleryDataCollector galleryDataCollector = (GalleryDataCollector) dataCollector;
            for (String id : removeIds) {
                try {
                    int mediaId = Integer.parseInt(id);
                    galleryDataCollector.removeCache(mediaId);
                    if (DmpLog.isApkInDebug()) {
                        DmpLog.debug(TAG, "remove cache " + mediaId);
                    }
                } catch (NumberFormatException e) {
                    // nothing to do when exception
                }
            }
        }
    }

    /**
     * Status -1 dispatches "initResource" for this resource, and any status other than -1 or 3
     * lets the caller go on.
     */
    private boolean triggerIndexIfNeeded() {
        int indexInitStatus = IndexStatusManager.getInstance().getInitStatus(mResource);
        DmpLog.info(TAG, "resource indexStatus: " + indexInitStatus);
        if (indexInitStatus == -1) {
            DmpLog.info(TAG, "resource is uninitialized, dispatch index work");
            Dispatcher.getInstance().dispatchWork("initResource", mResource, null);
            return true;
        } else if (indexInitStatus == 3) {
            return true;
        }
        return false;
    }

    private boolean checkParamsValid() {
        if (mExtras == null) {
            return false;
        }

        return !TextUtils.isEmpty(mExtras.getString("selection", null));
    }

    /**
     * Returns true only when deleteByIdentifications returns true, and returns false both when it
     * returns false and when it throws DatabaseReadWriteException.
     */
    private boolean galleryDeleteFiles(String []identifications) {
        DmpLog.debug(TAG, "galleryDeleteFiles file size: " + identifications.length);

        try {
            IndexWriter indexWriter = new IndexWriter(mResourceId);
            boolean ret = indexWriter.deleteByIdentifications(identifications);
            if (ret) {
                return true;
            }
        } catch (DatabaseReadWriteException e) {
            DmpLog.error(TAG, "deleteFiles fail: " + e.getMessage());
        }
        return false;
    }

    /**
     * The address trie storage is cleared even when the cached collector is not a
     * GalleryDataCollector.
     */
    private void clearGalleryCache() {
        DataCollector dataCollector = DataCollectorFactory.getCachedDataCollector(mResource);
        if (dataCollector instanceof GalleryDataCollector) {
            ((GalleryDataCollector) dataCollector).clearCache();
            String work = mWork.getWork();
            DmpLog.debug(TAG, "clear cache " + (work == null ? "" : work));
        }

        // ocr location clear
        AddressTrieStorage trieStorageHelper = AddressTrieStorage.Companion
                .obtain(ContextUtils.getContext());
        trieStorageHelper.clear();
    }

    private boolean isSupportAiImportFeature() {
        // && binds tighter than ||, so the debug flag alone enables the feature, and otherwise
        // both the setting and the provider column are needed.
        int isAiImportEnable = Settings.System.getInt(ContextUtils.getContext().getContentResolver(),
                FEATURE_AI_IMPORT, 0);
        DmpLog.debug(TAG, "aiImportEnable=" + isAiImportEnable);
        if (DebugFlags.INSTANCE.isGalleryAiImport()
                || isAiImportEnable == 1 && isContainFieldInGalleryProvider("topic_name")) {
            return true;
        }
        return false;
    }

    @Override
    public void themeExtractWork() {
        // Stored themes are restored on every run, and only the bucket scan depends on feature
        // support. Both calls get canMoreBatch to decide when to stop.
        AiBucketApi.restoreThemes(this::canMoreBatch);
        if (!isSupportAiImportFeature()) {
            DmpLog.report(TAG, "themeExtractWork: aiImport feature is not supported, skip");
            return;
        } else {
            DmpLog.debug(TAG, "themeExtractWork: start processing");
        }
        AiBucketApi.scanBuckets(getApplicationContext(), this::canMoreBatch);
    }

    /**
     * Reads at most one row from the provider's base URI to see whether its columns include the
     * given field. The sort string carries "LIMIT 1" to cap the query at one row. With no rows, a
     * null cursor or any exception the answer is false, and the cursor is closed on every path.
     */
    private boolean isContainFieldInGalleryProvider(String field) {
        Cursor cursor = null;
        try {
            Uri baseUri = ConfigManager.getInstance().getResourceConfig(mResourceId)
                    .getAccessMode().getBaseUri();
            if (baseUri == null) {
                DmpLog.error(TAG, "isContainFieldInGalleryProvider: baseUri is null");
                return false;
            }
            cursor = ContextUtils.getContext().getContentResolver().
                    query(baseUri, null, null, null, "media_id LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getColumnIndex(field) != -1) {
                    DmpLog.info(TAG, field + " found");
                    return true;
                } else {
                    DmpLog.report(TAG, field + " not found, " + "columnsCount: " + cursor.getColumnNames().length);
                    return false;
                }
            }
            DmpLog.report(TAG, "no data from gallery provider or cursor is null");
        } catch (Exception e) {
            DmpLog.error(TAG, "isContainFieldInGalleryProvider error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public boolean doOnReceiveWork() {
        String action = mExtras.getString("action");
        if (TextUtils.isEmpty(action)) {
            DmpLog.error(TAG, "onReceive, but action lost");
            return true;
        }

        // RECREATE_DB drops the caches, clears the index and re-adds every item. Availability is
        // broadcast only when both steps succeed, and doAddWork is not called when the clear
        // fails. Any other action is logged and reported as handled.
        switch (action) {
            case "com.oplus.oss.action.RECREATE_DB":
                clearGalleryCache();
                if (IndexWriter.clearIndex(mResourceId) && doAddWork()) {
                    DmpBroadcast.broadcastAvailable(mResourceId);
                    return true;
                }
                return false;
            default:
                DmpLog.error(TAG, "onReceive nonsupport action: " + action);
                return true;
        }
    }

    /**
     * Sends the action as an explicit broadcast that targets BusinessReceiver through its
     * component name.
     */
    private void gallerySendBroadcast(String action) {
        Context context = ContextUtils.getContext();
        Intent testIntent = new Intent(action);
        ComponentName componentName = new ComponentName(context, BusinessReceiver.class);
        testIntent.setComponent(componentName);
        context.sendBroadcast(testIntent);
    }

    /** @description: 统计图片视频的数量
     */
    @Override
    public void doStatistics(JSONObject statisticsJson) {
        try {
            // type 字段 index
            int typeIndex = ConfigManager.getInstance().getIndexConfig(mResource).getStoreFieldId(GALLERY_TYPE);

            DatabaseManager databaseManager = DatabaseManager.getInstance();

            // Counts are taken for each type with the last argument true and then false, giving
            // picSize/picDelSize and videoSize/videoDelSize.
            int picSize = databaseManager.getCountByFilter(mResourceId, (short) typeIndex,
                    GALLERY_PHOTO_STR, true);
            int picDelSize = databaseManager.getCountByFilter(mResourceId,
                    (short) typeIndex, GALLERY_PHOTO_STR, false);
            int videoSize = databaseManager.getCountByFilter(mResourceId, (short) typeIndex,
                    GALLERY_VIDEO_STR, true);
            int videoDelSize = databaseManager.getCountByFilter(mResourceId,
                    (short) typeIndex, GALLERY_VIDEO_STR, false);
            // Each value is written as two counts joined by File.separator, for example 120 and 5
            // become "120/5" on Android.
            String tag = File.separator;
            statisticsJson.put(DMP_PIC_COUNT, picSize + tag + picDelSize);
            statisticsJson.put(DMP_VIDEO_COUNT, videoSize + tag + videoDelSize);

        } catch (JSONException jsonE) {
            DmpLog.errorWithThrowable(TAG, "doStatistics failed:", jsonE);
        }
    }

    private String[] splitMediaId(String s) {
        String input = s.replace(SPACE, "");
        Matcher matcher = mPattern.matcher(input);
        List<String> output = new ArrayList<>();
        while (matcher.find()) {
            output.add(matcher.group(0));
        }
        return output.toArray(new String[0]);
    }

    /**
     * Writes the ocr_locationCom value for each docID, skipping null values. An exception ends the
     * transaction without marking it successful, so none of that batch's updates are kept.
     */
    private void updateOcrLocationCom(Map<Integer, String> docLocation) {
        SQLiteDatabase mDatabase = DatabaseHelper.getHelper(mResourceId).openWritable();
        mDatabase.beginTransaction();
        try {
            for (int docID : docLocation.keySet()) {
                ContentValues cv = new ContentValues();
                String locationCom = docLocation.get(docID);
                if (locationCom != null) {
                    cv.put(COLUMN_OCR_LOCATION_COM, locationCom);
                    mDatabase.update("metainfo", cv, "docID = ?",
                            new String[]{String.valueOf(docID)});
                }
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception exception) {
            DmpLog.error(TAG, "fillOcrLocationWork, exception: " + exception);
        } finally {
            mDatabase.endTransaction();
        }
    }
}
