/*
 * Keeps a search index of media-store files in step with the media provider, and OCR-parses
 * document images into searchable chunks. Change and delete notifications arrive as an id list in
 * mExtras, which is split into batches. Each batch's ids are deleted from the index or re-read
 * through doUpdateWork, with mExtras rewritten as the selection. Fast sync compares a stored
 * maximum id, maximum date_modified and file count with fresh provider aggregates to choose
 * between a full delete pass and an incremental update. doTextTransform repeatedly pulls unparsed
 * image assets, OCRs them and writes chunk fields per document, stopping when the batch
 * controller, the asset supply or the extras say so.
 */
package com.oplus.oss.bussiness.file.work;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.WorkerParameters;

import com.oplus.oss.bussiness.framework.Dispatcher;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory;
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork;
import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DocumentImageStorage;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.common.utils.Version;
import com.oplus.oss.common.utils.VersionManager;
import com.oplus.oss.common.utils.file.ContentType;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.common.utils.image.ImageProcessor;
import com.oplus.oss.common.utils.image.OcrResult;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.base.ChunkDock;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.base.ResolvingDataRecord;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.indexengine.field.builder.ChunkFieldBuilder;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ExceptionTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter;
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;
import com.oplus.oss.enginecore.storageengine.sqlite.IndexBuilder;
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter;
import com.oplus.oss.enginecore.storageengine.utils.splitter.TextChunk;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work of file one time
 *
 */
public class FileOneTimeWorker extends TextProcessAbstractWork {
    private static final String TAG = "FileOneTimeWorker";

    private static final String FIELD_SUPPORT_CONTENT = "supportContent";

    private static final String FIELD_TYPE = "type";

    private static final String KEY_MAX_ID = "maxMediaId";

    private static final String KEY_MAX_DATE = "maxDateModified";

    private static final String KEY_FILE_COUNT = "fileCount";

    private static final String FAST_SYNC_SETTINGS_CATEGORY = "FastSyncWork";

    private static final String ORIGIN_DATA_COUNT = "FILE";

    private static final String ORIGIN_DATA_COUNT_ALL = "FILEALL";

    private static final String VALID_DMP_COUNT = "VALID";

    private static final String INVALID_DMP_COUNT = "INVALID";

    private static final String FILE_CONTENT_MORE_THAN_30_THOUSAND =
            "CONTENT_MORE_THAN_30_THOUSAND";

    /**
     * Threshold passed to MetaInfoTableAdapter.countHighlightLengthAtLeast in doStatistics; the
     * count is reported under FILE_CONTENT_MORE_THAN_30_THOUSAND.
     */
    private static final int MIN_FILE_CONTENT_LENGTH = 30000;

    /**
     * Sentinel shared by the stored fast-sync prefs and the provider queries; any of the three
     * values equal to it means "unknown" and blocks the fast-sync logic.
     */
    private static final int FAST_SYNC_INVALID_VAL = -1;

    /**
     * Number of changed ids handled per processBatch call, and so the size of each IN(...)
     * selection.
     */
    private static final int CHANGE_BATCH_SIZE = 50;

    /**
     * Upper bound on unparsed image assets fetched per OCR loop iteration; a shorter result in
     * change mode marks the final batch.
     */
    private static final int IMAGE_OCR_BATCH_COUNT = 300;

    private ScopedPrefs mFastSyncDBPrefs = null;

    /**
     * Guards initVars so config lookups and the content-count query run once per worker instance.
     */
    private boolean mVarInited = false;

    /**
     * The field ids below stay -1 until initVars resolves them from the index config;
     * mFileContentField stays -1 if no search field matches.
     */
    private short mFileContentField = -1;

    private short mSupportContentField = -1;

    private short mTypeField = -1;

    private short mHighlightField = -1;

    /**
     * Remaining quota of records allowed to keep file content; computed once, then decremented
     * across every preHandleDataRecords call on this instance.
     */
    private int mRestFileContentCount = -1;

    private int mSupportContentLimit = -1;

    private int mSupportContentType = -1;

    public FileOneTimeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds a fresh IndexWriter per call and deletes index entries whose identifications equal
     * the given media ids.
     */
    private boolean delete(String[] keys) {
        return (new IndexWriter(mResourceId)).deleteByIdentifications(keys);
    }

    /**
     * Lazily creates the prefs holder scoped to this resource and the FastSyncWork category; later
     * calls reuse it.
     */
    private ScopedPrefs getFastSyncDBPrefs() {
        if (null == mFastSyncDBPrefs)
            mFastSyncDBPrefs = new ScopedPrefs(mResourceId, FAST_SYNC_SETTINGS_CATEGORY);
        return mFastSyncDBPrefs;
    }

    /**
     * Produces an IN clause with one placeholder per id, so ids are always bound as arguments
     * rather than concatenated into SQL.
     */
    private String getFileSelection(int length) {
        return "_id IN(" + TableAdapter.buildPlaceholders(length) + ")";
    }

    /**
     * Counts provider rows with _id at or below maxId; comparing it with the stored count reveals
     * deletions among already-seen ids.
     */
    private int getMediaStoreFileCount(int maxId, int defVal) {
        return getMediaStoreValue(
                new String[] {"COUNT(_id)"},
                "_id<=?",
                new String[] {String.valueOf(maxId)}, defVal);
    }

    private int getMediaStoreMaxDateModified(int defVal) {
        return getMediaStoreValue(
                new String[] {"MAX(date_modified)"}, null, null, defVal);
    }

    private int getMediaStoreMaxMediaId(int defVal) {
        return getMediaStoreValue(new String[] {"MAX(_id)"}, null, null,
                defVal);
    }

    /**
     * Reads the first column of the first row as an int; with a null cursor or no rows, defVal is
     * returned unchanged, which callers rely on to detect failure via FAST_SYNC_INVALID_VAL.
     */
    private int getMediaStoreValue(String[] projection, String selection,
            String[] selectionArgs, int defVal) {
        // The provider uri comes from this resource's access mode, so all three aggregate helpers
        // query the same base table.
        Uri uri = ConfigManager.getInstance().getResourceConfig(mResourceId).getAccessMode()
                .getBaseUri();
        Bundle queryArgs = ProviderUtils.createQueryArgs(selection, selectionArgs, null);
        DmpLog.info(TAG, "getMediaStoreValue projection:" + Arrays.toString(projection)
                + ", selection:" + selection + ", selectionArgs:"
                + Arrays.toString(selectionArgs));

        try (Cursor cursor = ProviderUtils.query(uri, projection, queryArgs)) {
            if (null != cursor) {
                if (cursor.moveToNext()) {
                    defVal = cursor.getInt(0);
                    DmpLog.info(TAG, "getMediaStoreValue:" + defVal);
                }
            }
        }
        return defVal;
    }

    /**
     * Returns -1 when the extras carry no uri or ids, when no id maps to a name, or when no asset
     * is left. Otherwise it returns the smallest unparsed assetID from the first mapped id on.
     */
    private int getStartAssetIDFromExtras() {
        if (mExtras == null) {
            return -1;
        }
        String uri = mExtras.getString("uri");
        if (TextUtils.isEmpty(uri)) {
            return -1;
        }
        ArrayList<String> idList = mExtras.getStringArrayList("values");
        if (idList == null || idList.isEmpty()) {
            return -1;
        }
        int[] ids = DatabaseManager.getInstance().getIdsByNames(mResourceId, idList);
        if (ids == null || ids.length == 0) {
            return -1;
        }

        // Only the first resolved id is used; any further ids in the extras play no part in
        // choosing the start point.
        int firstId = ids[0];
        return DatabaseManager.getInstance().countInvertedItems(mResourceId, firstId);
    }

    private List<AssetMetaData> getUnParsedImageRecords(int limit, int startID) {
        // Selects rows whose valid and parsed columns are both 0 and whose assetID is strictly
        // greater than startID, at most limit rows; startID -1 therefore starts from the lowest
        // assetIDs.
        String[] args = new String[] {String.valueOf(0), "0", String.valueOf(startID)};

        return ChunkInfoTableAdapter.INSTANCE.queryAssets(mResourceId,
                "valid=? AND parsed=? AND assetID>?", args, limit);
    }

    /**
     * Each value is filled only while still negative, so a config that yields a negative id or
     * limit is looked up again on a later call until mVarInited is set at the end.
     */
    private void initVars() {
        if (mVarInited) {
            return;
        }
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId);
        if (mSupportContentField < 0) {
            mSupportContentField =
                    (short) indexConfig.getStoreFieldId(FIELD_SUPPORT_CONTENT);
            DmpLog.info(TAG, "initVars mSupportContentField:" + mSupportContentField);
        }
        if (mTypeField < 0) {
            mTypeField = (short) indexConfig.getStoreFieldId(FIELD_TYPE);
            DmpLog.info(TAG, "initVars mTypeField:" + mTypeField);
        }
        if (mHighlightField < 0) {
            mHighlightField = (short) indexConfig.getStoreFieldId("highlight");
            DmpLog.info(TAG, "initVars mHighlightField:" + mHighlightField);
        }
        if (mSupportContentType < 0) {
            mSupportContentType = indexConfig.getSupportContentType();
            DmpLog.info(TAG, "initVars mSupportContentType:" + mSupportContentType);
        }

        if (mSupportContentLimit < 0) {
            mSupportContentLimit = indexConfig.getSupportContentLimit();
            DmpLog.info(TAG, "initVars mSupportContentLimit:" + mSupportContentLimit);
        }

        // Quota = limit minus records already stored with supportContent "1", clamped at zero; for
        // example limit 1000 with 980 stored gives 20, and 1200 stored gives -200, clamped to 0.
        if (mRestFileContentCount < 0) {
            final int CURRENT = DatabaseManager.getInstance().getCountByFilter(mResourceId,
                    mSupportContentField, String.valueOf(1), true);
            mRestFileContentCount = mSupportContentLimit - CURRENT;
            if (mRestFileContentCount < 0) {
                mRestFileContentCount = 0;
            }
            DmpLog.info(TAG,
                    "initVars cur:" + CURRENT + ", rest:" + mRestFileContentCount);
        }

        if (mFileContentField < 0) {
            for (SearchFieldConfig config : indexConfig.getSearchFieldConfigs()) {
                // Takes the first search field whose type equals 12 and stops; later matches are
                // ignored.
                if (config.getFieldType() == 12) {
                    mFileContentField = (short) config.getField();
                    DmpLog.info(TAG, "initVars mFileContentField:" + mFileContentField);
                    break;
                }
            }
        }
        mVarInited = true;
    }

    private boolean isSupportFastSync() {
        Version oplusVersion = VersionManager.getOplusVersion();
        // When the OS version check fails, fast sync is skipped both when reading and when writing
        // the baseline values.
        if (!oplusVersion.isCompatible(new Version(1300, 10), 3)) {
            DmpLog.report(TAG, "isSupportFastSync, unsupported os:" + oplusVersion);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the cursor is null; any exception, including from delete or update, is
     * logged and rethrown as ExternalCommException, which aborts the remaining batches.
     */
    private boolean processBatch(List<String> idList, String path) {
        String[] projection = {"_id"};
        String selection = getFileSelection(idList.size());
        String[] selectionArgs = idList.toArray(new String[0]);
        DmpLog.report(TAG, "Processing batch idList:" + idList);
        try (Cursor cursor = ProviderUtils.queryWithSelection(Uri.parse(path), projection,
                selection, selectionArgs, null)) {
            if (cursor != null) {
                int cursorCount = cursor.getCount();
                /* case 1: no matching rows. */
                if (cursorCount == 0) {
                    // None of the ids exist any more in the provider, so they are all removed from
                    // the index.
                    return delete(selectionArgs);
                } else if (selectionArgs.length == cursorCount) {
                    /* case 2: all rows matched. */
                    return update(selectionArgs);
                } else {
                    /*
                     * case 3: some rows matched. Delete the ids that no longer exist, then
                     * update the ones that still exist.
                     */
                    List<String> updateList = new ArrayList<>();
                    // Starts with every requested id and removes each one the cursor returns; for
                    // ids [1,2,3] with rows 1 and 3, deleteSet ends as {2} and updateList as
                    // [1,3].
                    Set<String> deleteSet = new HashSet<>(idList);
                    for (int i = 0; i < cursorCount; i++) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        String id = String.valueOf(cursor.getInt(0));
                        updateList.add(id);
                        deleteSet.remove(id);
                    }
                    // The && short-circuits, so if the delete fails the surviving ids are not
                    // updated in this batch.
                    return delete(deleteSet.toArray(new String[0]))
                            && update(updateList.toArray(new String[0]));
                }
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "Batch processing failed", e);
            throw new ExternalCommException("external comm onChange failed in batch processing, resource: " + mResource, e,
                    16001);
        }
        return true;
    }

    private boolean processChangesInBatches(ArrayList<String> idList, String uri) {
        boolean result = true;

        // For 120 ids the loop runs at i = 0, 50 and 100, giving batches 1, 2 and 3 of sizes 50,
        // 50 and 20.
        for (int i = 0; i < idList.size(); i += CHANGE_BATCH_SIZE) {
            int moreBatch = mWork.canExecMoreBatch(mResource, mMethod);
            // The batch controller is consulted before each batch but ignored for the first, so at
            // least one batch always runs.
            if (i > 0 && moreBatch != 0) {
                DmpLog.report(TAG, "Batch processing stopped, moreBatch status: " + moreBatch);
                BuriedManager.getInstance().addWorkStatus(getId(), "batch_stopped_at_" + i);
                // a stopped run is reported as failed
                result = false;
                break;
            }

            // The sub-list is copied so the batch is not a view backed by idList.
            List<String> batch =
                    new ArrayList<>(
                            idList.subList(i, Math.min(i + CHANGE_BATCH_SIZE, idList.size())));

            int batchNum = i / CHANGE_BATCH_SIZE + 1;
            DmpLog.debug(TAG, "Processing batch " + batchNum + ", items: " + batch.size());

            boolean batchResult = processBatch(batch, uri);
            // A failed batch marks the whole run failed but later batches still run.
            if (!batchResult) {
                result = false;
                DmpLog.error(TAG, "Batch " + batchNum + " failed");
            }

            BuriedManager.getInstance().addWorkStatus(getId(),
                    "batch_" + batchNum + "_" + (batchResult ? "succeed" : "failed"));
        }

        BuriedManager.getInstance().addWorkStatus(getId(), result ? "succeed" : "failed");

        return result;
    }

    private boolean supportFileContent(DataRecord record) {
        // The type value is unboxed, so every record passed in must hold an Integer in mTypeField;
        // records whose type equals the configured support-content type qualify for file content.
        return (Integer) record.getFieldValue(mTypeField) == mSupportContentType;
    }

    /**
     * Wraps OCR text as an IMAGE content item whose attribute bundle carries the file type, a
     * parsed flag and the source assetID.
     */
    private FileContentItem transToFileItem(AssetMetaData asset, String content) {
        Bundle attribute = new Bundle();
        attribute.putInt("fileType", ContentType.IMAGE.getValue());
        attribute.putBoolean("parsed", true);
        attribute.putInt("assetID", asset.getAssetId());
        return new FileContentItem(ContentType.IMAGE, content, attribute);
    }

    /**
     * mExtras is overwritten with an IN selection over keys before doUpdateWork;
     * processChangesInBatches already holds the uri and id list as parameters, so losing the
     * original extras does not affect later batches.
     */
    private boolean update(String[] keys) {
        mExtras = ProviderUtils
                .createQueryArgs(getFileSelection(keys.length), keys, null);
        return doUpdateWork();
    }

    @Override
    public boolean doFastSyncWork() {
        // An unsupported OS returns true, so fast sync counts as success rather than failure.
        if (!isSupportFastSync()) {
            return true;
        }
        final ScopedPrefs scopedPrefs = getFastSyncDBPrefs();
        final int LAST_COUNT = scopedPrefs.getInt(KEY_FILE_COUNT,
                FAST_SYNC_INVALID_VAL);
        final int LAST_MAX_ID = scopedPrefs.getInt(KEY_MAX_ID,
                FAST_SYNC_INVALID_VAL);
        final int LAST_MAX_DATE = scopedPrefs.getInt(KEY_MAX_DATE,
                FAST_SYNC_INVALID_VAL);
        DmpLog.info(TAG,
                "doFastSyncWork, fileCount:" + LAST_COUNT + ", maxId:" + LAST_MAX_ID
                        + ", maxDate:" + LAST_MAX_DATE);
        // All three baseline values must have been written by a previous full query or fast sync;
        // otherwise there is nothing to compare against and fast sync does nothing.
        if (FAST_SYNC_INVALID_VAL == LAST_COUNT || FAST_SYNC_INVALID_VAL == LAST_MAX_ID
                || FAST_SYNC_INVALID_VAL == LAST_MAX_DATE) {
            DmpLog.report(TAG, "daily task is not executed, ignore fast sync");
            return true;
        }

        /* delete check */
        boolean offerAdd = true;
        final int CUR_COUNT = getMediaStoreFileCount(LAST_MAX_ID, FAST_SYNC_INVALID_VAL);
        DmpLog.info(TAG, "doFastSyncWork curFileCount:" + CUR_COUNT);
        // A count mismatch over ids up to the old maximum means rows were removed (or re-added)
        // below that id, which only a full delete pass can reconcile.
        if (FAST_SYNC_INVALID_VAL != CUR_COUNT && LAST_COUNT != CUR_COUNT) {
            if (!doFullDeleteWork()) {
                DmpLog.error(TAG, "doFastSyncWork failed in doFullDeleteWork");
                return false;
            }
            DmpLog.info(TAG, "doFastSyncWork delete finished:" + mFinished);
            // The new count is stored only when the delete pass completed; mFinished is then reset
            // so the later update phase's mFinished reflects only the update.
            if (mFinished) {
                offerAdd = true;
                scopedPrefs.putValue(KEY_FILE_COUNT, CUR_COUNT);
                mFinished = false;
            } else {
                offerAdd = false;
            }
        } else {
            DmpLog.info(TAG,
                    "doFastSyncWork without delete, lastCount:" + LAST_COUNT + ", curCount:"
                            + CUR_COUNT);
        }

        /* add/update check */
        final int MAX_ID = getMediaStoreMaxMediaId(FAST_SYNC_INVALID_VAL);
        final int MAX_DATE = getMediaStoreMaxDateModified(FAST_SYNC_INVALID_VAL);
        DmpLog.info(TAG, "doFastSyncWork curMaxId:" + MAX_ID + ", curMaxDate:" + MAX_DATE);
        if (FAST_SYNC_INVALID_VAL != MAX_ID && FAST_SYNC_INVALID_VAL != MAX_DATE) {
            // Growth in either aggregate means new rows (higher _id) or modified rows (newer
            // date_modified) since the last baseline.
            boolean idChanged = MAX_ID > LAST_MAX_ID;
            boolean dateChanged = MAX_DATE > LAST_MAX_DATE;
            if (!idChanged && !dateChanged) {
                DmpLog.info(TAG, "doFastSyncWork without add/update: no add or update");
                return true;
            }
            StringBuilder builder = new StringBuilder();
            List<String> args = new ArrayList<>();
            // Builds "_id>?", "date_modified>?" or "_id>? OR date_modified>?"; for example last
            // max id 500 and current 520 with date unchanged gives "_id>?" with argument "500".
            if (idChanged) {
                builder.append("_id").append(">?");
                args.add(String.valueOf(LAST_MAX_ID));
            }
            if (dateChanged) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append("date_modified").append(">?");
                args.add(String.valueOf(LAST_MAX_DATE));
            }
            mExtras = ProviderUtils.createQueryArgs(builder.toString(),
                    args.toArray(new String[0]), null);
            // An empty Bundle stands in if createQueryArgs returns null, so doUpdateWork always
            // receives a non-null mExtras.
            if (null == mExtras) {
                mExtras = new Bundle();
            }
            if (!doUpdateWork()) {
                DmpLog.error(TAG, "doFastSyncWork failed in doUpdateWork");
                return false;
            }
            DmpLog.info(TAG, "doFastSyncWork update finished:" + mFinished);
            // When offerAdd is false the delete pass did not finish, so LAST_COUNT is kept and the
            // next fast sync sees the same mismatch and retries deletion; when it is true the
            // count is re-queried, falling back to LAST_COUNT.
            if (mFinished) {
                updateFastSyncValues(MAX_ID, MAX_DATE,
                        offerAdd ? getMediaStoreFileCount(MAX_ID, LAST_COUNT) : LAST_COUNT);
            }
            return true;
        } else {
            DmpLog.error(TAG, "doFastSyncWork without add/update: invalid value");
            return true;
        }
    }

    @Override
    public boolean doFullDeleteWork() {
        // Thumbnails and invalid exception records are cleared before the inherited full delete
        // runs.
        new ThumbnailWorker(mResourceId, getWorkLimit(), null).fullDelete();
        ExceptionTableAdapter.Companion.initForDb(mResourceId).clearInvalidExceptions();
        return super.doFullDeleteWork();
    }

    @Override
    public boolean doFullQueryWork() {
        // The fast-sync baseline is written only after a successful full query, which is what
        // later enables doFastSyncWork.
        if (super.doFullQueryWork()) {
            updateFastSyncValues();
            return true;
        }
        return false;
    }

    private void updateFastSyncValues() {
        if (!isSupportFastSync()) {
            return;
        }
        final int MAX_ID = getMediaStoreMaxMediaId(FAST_SYNC_INVALID_VAL);
        final int DATE = getMediaStoreMaxDateModified(FAST_SYNC_INVALID_VAL);
        updateFastSyncValues(MAX_ID, DATE, getMediaStoreFileCount(MAX_ID,
                FAST_SYNC_INVALID_VAL));
    }

    private void updateFastSyncValues(int maxId, int dateModified, int fileCount) {
        DmpLog.info(TAG, "updateFastSyncValues, maxMediaId:" + maxId + ", fileCount:"
                + fileCount + ", maxDateModified:" + dateModified);
        // Any invalid value skips the write entirely, so the previous baseline stays in place.
        if (FAST_SYNC_INVALID_VAL == maxId || FAST_SYNC_INVALID_VAL == fileCount
                || FAST_SYNC_INVALID_VAL == dateModified) {
            DmpLog.error(TAG, "updateFastSyncValues, invalid values");
            return;
        }
        final ScopedPrefs scopedPrefs = getFastSyncDBPrefs();
        // Existing keys are removed before the three values are put and committed; clearGroup runs
        // in finally even if a put or commit throws.
        scopedPrefs.removeAll();

        try {
            scopedPrefs.putValue(KEY_MAX_ID, maxId);
            scopedPrefs.putValue(KEY_MAX_DATE, dateModified);
            scopedPrefs.putValue(KEY_FILE_COUNT, fileCount);
            scopedPrefs.commit();
        } finally {
            scopedPrefs.clearGroup();
        }
    }

    @Override
    public boolean doGetThumbnail() {
        // The callback tells the thumbnail worker whether to continue: only a controller result of
        // 0 continues, and 2 additionally cancels all WorkManager work.
        return new ThumbnailWorker(mResourceId, getWorkLimit(), () -> {
            int moreBatch = mWork.canExecMoreBatch(mResource, mMethod);
            if (2 == moreBatch) {
                WorkManagerFactory.cancelAllWork();
            }
            return moreBatch == 0;
        }).fetchThumbnails();
    }

    @Override
    public boolean doInitWork() {
        int status = IndexStatusManager.getInstance().getInitStatus(mResource);
        // For init statuses 0 and 3 init returns early as success; any other status clears the
        // index first, and a failed clear aborts init.
        if (status == 0 || status == 3) {
            DmpLog.report(TAG, "file indexInitStatus is " + status + ", init return");
            return true;
        }
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG, "doInitWork clear failed");
            return false;
        }
        return super.doInitWork();
    }

    @Override
    public boolean doOnChangeWork() {
        DmpLog.debug(TAG,
                "onChange method:" + mMethod + ", resource:" + mResource + ", extra:"
                        + mExtras);
        int status = IndexStatusManager.getInstance().getInitStatus(mResource);
        // Work arriving while the init status is -1 or 3 is dropped but reported as success.
        if (status == -1 || status == 3) {
            DmpLog.info(TAG, "resource is uninitialized or initializing,abandon this work");
            return true;
        }
        BuriedManager.getInstance().addWorkStatus(getId(), "doing");
        // Malformed extras are logged and tagged in the buried status, then reported as success
        // rather than failure.
        if (null == mExtras) {
            DmpLog.error(TAG, "onChange null");
            BuriedManager.getInstance().addWorkStatus(getId(), "null extra");
            return true;
        }
        String uri = mExtras.getString("uri");
        if (TextUtils.isEmpty(uri)) {
            DmpLog.error(TAG, "onChange empty uri:" + uri);
            BuriedManager.getInstance().addWorkStatus(getId(), "empty uri");
            return true;
        }
        ArrayList<String> idList = mExtras.getStringArrayList("values");
        if (idList == null || idList.isEmpty()) {
            DmpLog.error(TAG, "onChange empty idList:" + idList);
            BuriedManager.getInstance().addWorkStatus(getId(), " empty idList");
            return true;
        }
        // In sell mode a demoModeRebuildIndex work is dispatched to gallery in addition to the
        // normal batch processing.
        if (DMPInfo.getInstance().isSellMode()) {
            Dispatcher.getInstance().dispatchWork("demoModeRebuildIndex",
                    "gallery", null);
        }
        return processChangesInBatches(idList, uri);
    }

    @Override
    public boolean doOnDeleteWork() {
        DmpLog.info(TAG,
                "onDelete method:" + mMethod + ", resource:" + mResource + ", extra:"
                        + mExtras);
        int status = IndexStatusManager.getInstance().getInitStatus(mResource);
        if (status == -1 || status == 3) {
            DmpLog.info(TAG, "resource is uninitialized or initializing,abandon this work");
            return true;
        }
        if (null == mExtras) {
            DmpLog.error(TAG, "onDelete null");
            return true;
        }
        String uri = mExtras.getString("uri");
        if (TextUtils.isEmpty(uri)) {
            DmpLog.error(TAG, "onDelete empty uri:" + uri);
            return true;
        }
        List<String> idList = mExtras.getStringArrayList("values");
        if (idList == null || idList.isEmpty()) {
            DmpLog.error(TAG, "onDelete empty idList:" + idList);
            return true;
        }
        DmpLog.report(TAG, "onDelete idList:" + idList);

        try {
            // For image uris, gallery also gets a deleteFiles work whose selection is the list's
            // toString form, such as "[12, 15]".
            if (uri.contains("images/media")) {
                Bundle bundle = new Bundle();
                bundle.putString("selection", idList.toString());
                Dispatcher.getInstance().dispatchWork("deleteFiles", "gallery",
                        bundle);
            }
            // Any exception from dispatch or delete is logged and the method still returns true.
            return delete(idList.toArray(new String[0]));
        } catch (Exception e) {
            DmpLog.error(TAG, "onDelete error :" + e.getMessage());
        }
        return true;
    }

    @Override
    public void doStatistics(JSONObject dataCountJO) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        try {
            // Index 0 of the collector's counts goes under FILEALL and index 1 under FILE.
            int[] counts = DataCollectorFactory.getDataCollector(mResource).getDataCountByFilter();
            dataCountJO.put(ORIGIN_DATA_COUNT_ALL, counts[0]);
            dataCountJO.put(ORIGIN_DATA_COUNT, counts[1]);
            dataCountJO.put(VALID_DMP_COUNT, databaseManager.getCountExcluding(mResourceId, true));
            dataCountJO.put(INVALID_DMP_COUNT,
                    databaseManager.getCountExcluding(mResourceId, false));

            int count = MetaInfoTableAdapter
                    .countHighlightLengthAtLeast(mResourceId, MIN_FILE_CONTENT_LENGTH);
            dataCountJO.put(FILE_CONTENT_MORE_THAN_30_THOUSAND, count);
            DmpLog.info(TAG,
                    "The number of files with content length greater than " + MIN_FILE_CONTENT_LENGTH + ": "
                            + count);
        } catch (JSONException e) {
            DmpLog.error(TAG, "doStatistics failed, JSONException : " + e.getMessage());
        }

    }

    @Override
    public boolean doTextTransform() {
        // 图片文档ocr解析
        DmpLog.info(TAG, "doTextTransform work for:" + mResource);
        // Devices without AI-ask support skip OCR parsing and report success.
        if (!DMPInfo.getInstance().isAiAskSupported()) {
            DmpLog.info(TAG, "not support aiask");
            return true;
        }
        ChunkConfig config = ConfigManager.getInstance().getChunkconfig(mResourceId);

        if (config == null) {
            return true;
        }
        ChunkFieldBuilder chunkFieldBuilder = new ChunkFieldBuilder(config);
        IndexBuilder indexBuilder = new IndexBuilder(this.mResourceId);
        ImageProcessor processor = new ImageProcessor();
        List<ChunkOnFieldConfig> chunkConfigs = chunkFieldBuilder.getChunkConfig().getChunkOnConfigs();
        if (chunkConfigs == null || chunkConfigs.isEmpty()) {
            DmpLog.info(TAG, "chunkFieldConfigs is empty");
            return true;
        }

        // Only the first chunk-on-field config is used for every document in this run.
        ChunkOnFieldConfig chunkOnConfig = chunkConfigs.get(0);
        long entTime = 0;

        final long beginTime = System.currentTimeMillis();

        // 每次查询固定数量进行解析
        int batchCount = 0;
        int validOcrCount = 0;
        // Tracks the last assetID handled; -1 means not yet positioned, and each query fetches
        // assets strictly after it.
        int ASSET_ID = -1;
        boolean continueParse = true;
        // 已清除全部文档图片时不再按路径删除
        boolean docImagesCleared = false;
        List<String> needDeletedFilePaths = new ArrayList<>();
        boolean result;

        try {
            while (true) {
                List<AssetMetaData> assetMetaData;

                // Change-driven runs start from an asset derived from the extras and finish on a
                // short batch; dailyTask runs scan from the beginning until nothing unparsed is
                // left.
                if (!"dailyTask".equals(mMethod)) {
                    // 按传入assetID顺序解析
                    if (ASSET_ID < 0) {
                        ASSET_ID = getStartAssetIDFromExtras();
                        DmpLog.info(TAG, "start assetID :" + ASSET_ID);
                        if (ASSET_ID < 0) {
                            mFinished = true;
                            DmpLog.info(TAG, "can't find record for current change");
                            break;
                        }
                        // The query uses assetID>?, so stepping back by one includes the start
                        // asset itself; a start of 40 becomes 39 and the query returns 40 onward.
                        ASSET_ID = ASSET_ID - 1;
                    }

                    assetMetaData = getUnParsedImageRecords(
                            IMAGE_OCR_BATCH_COUNT, ASSET_ID);

                    if (assetMetaData.isEmpty()) {
                        DmpLog.info(TAG, "current changed files has No data need do transform");
                        mFinished = true;
                        break;
                    }
                    // A short batch is still processed below; mFinished only makes the loop exit
                    // after it.
                    if (assetMetaData.size() < IMAGE_OCR_BATCH_COUNT) {
                        DmpLog.info(TAG, "this is the last batch");
                        mFinished = true;
                    }

                } else {
                    // 处理全部文档时，退出条件为查询不到需要ocr的数据
                    assetMetaData = getUnParsedImageRecords(
                            IMAGE_OCR_BATCH_COUNT, ASSET_ID);

                    if (assetMetaData.isEmpty()) {
                        DmpLog.info(TAG, "No data need do transform for:" + mResource);

                        // All saved document images are removed once nothing is left to parse, and
                        // docImagesCleared then skips the per-path deletion after the loop.
                        DocumentImageStorage.clearDocImages();

                        mFinished = true;
                        docImagesCleared = true;
                        break;
                    }
                }

                // 获取本批次数据docId和filePath
                List<Integer> docIds = new ArrayList<>();
                // Every fetched asset's path is queued for deletion whether or not it is parsed
                // later; ASSET_ID ends as the assetID of the last item, which becomes the next
                // query's lower bound.
                for (AssetMetaData assetItem : assetMetaData) {
                    needDeletedFilePaths.add(assetItem.getFileName());
                    Object docIdObj = assetItem.getAttribute("docID");
                    if (docIdObj instanceof Integer) {
                        docIds.add((int) docIdObj);
                    }
                    ASSET_ID = assetItem.getAssetId();
                }

                // 无有效docId时结束解析
                if (docIds.isEmpty()) {
                    DmpLog.info(TAG,
                            "invalid data to transform, resource :" + mResource);

                    mFinished = true;
                    break;
                }

                batchCount++;

                //根据docIds批量检查metaInfo表中对应docID的记录是否存在
                int[] validDocIds = MetaInfoTableAdapter.getValidDocIds(mResourceId, docIds);
                // With no valid documents the batch is skipped without OCR or deletion; ASSET_ID
                // still moves past it, and the controller check below is bypassed.
                if (validDocIds == null || validDocIds.length == 0) {
                    //跳过异常数据的同时更新ASSET_ID以继续推进。
                    int lastIndex = assetMetaData.size() - 1;
                    ASSET_ID = assetMetaData.get(lastIndex).getAssetId();
                    if (mFinished || !continueParse) {
                        break;
                    }
                    continue;
                }
                Set<Integer> validDocSet = Arrays.stream(validDocIds)
                        .boxed()
                        .collect(Collectors.toSet());

                //筛选出mateInfo表中存在的数据
                List<AssetMetaData> validAssetMetaData = new ArrayList<>();
                //收集mateInfo表中不存在的记录的assetId，用来删除invalid数据
                List<Integer> invalidAssetIds = new ArrayList<>();

                for (AssetMetaData assetMetaDatum : assetMetaData) {
                    // An asset whose docID is not in the valid set, including a missing docID, is
                    // collected for deletion from the asset table.
                    Integer docId = (Integer) assetMetaDatum.getAttribute("docID");
                    if (validDocSet.contains(docId)) {
                        validAssetMetaData.add(assetMetaDatum);
                    } else {
                        invalidAssetIds.add(assetMetaDatum.getAssetId());
                    }
                }


                Map<Integer, List<FileContentItem>> fileItemMaps = new HashMap<>();
                for (AssetMetaData item : validAssetMetaData) {
                    final String filePath = item.getFileName();
                    if (TextUtils.isEmpty(filePath)) {
                        continue;
                    }

                    // An asset with no path or an undecodable image is neither indexed nor added
                    // to invalidAssetIds.
                    Bitmap source = BitmapFactory.decodeFile(filePath);
                    if (source == null) {
                        continue;
                    }

                    OcrResult output = processor.processImage(source, filePath);
                    String ocrText = output.getText();
                    if (!TextUtils.isEmpty(ocrText)) {
                        int docID = (int) item.getAttribute("docID");
                        FileContentItem fileItem = transToFileItem(item, ocrText);

                        // OCR items are grouped per docID so each document is chunked once per
                        // batch across all of its images.
                        List<FileContentItem> contentItems = fileItemMaps.get(docID);
                        if (contentItems == null) {
                            contentItems = new ArrayList<>();
                        }

                        contentItems.add(fileItem);
                        fileItemMaps.put(docID, contentItems);
                        validOcrCount++;
                    } else {
                        // Images that yield empty OCR text are deleted from the asset table like
                        // invalid ones.
                        int assetID = item.getAssetId();
                        //空字符删除chunk库相关记录
                        invalidAssetIds.add(assetID);
                    }
                }

                // Each document's items are split into text chunks, turned into chunk records, and
                // each chunk's fields are appended under its docID and chunk id.
                for (Map.Entry<Integer, List<FileContentItem>> entry : fileItemMaps.entrySet()) {
                    int docID = entry.getKey();
                    List<TextChunk> chunkContentItems =
                            chunkFieldBuilder.buildChunksFromItems(entry.getValue(), chunkOnConfig);
                    List<ChunkDock> chunkItems =
                            chunkFieldBuilder.buildChunkRecords(chunkOnConfig, chunkContentItems);

                    for (ChunkDock chunkItem : chunkItems) {
                        List<FieldProvider> fieldProviders = chunkFieldBuilder.build(chunkItem);
                        indexBuilder.appendFieldsRange(docID, chunkItem.getChunkId(), fieldProviders);
                    }
                }

                // Appended fields are flushed once per batch before invalid assets are deleted and
                // before the controller decides whether to continue.
                indexBuilder.flush();

                ChunkInfoTableAdapter.INSTANCE.deleteAssetsByIds(mResourceId,
                        invalidAssetIds);

                int moreBatch = mWork.canExecMoreBatch(mResource, mMethod);
                // A controller result of 2 cancels all WorkManager work; only 0 lets the loop
                // continue.
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork();
                    BuriedManager.getInstance().addWorkStatus(getId(),
                            "status:" + "do end, battery more cancel work,  doTextTransform for [" + mResource + "]");
                }

                continueParse = moreBatch == 0;

                DmpLog.info(TAG, "doTextTransform work moreBatch : " + moreBatch);

                if (mFinished || !continueParse) {
                    break;
                }
            }
            entTime = System.currentTimeMillis();
            DmpLog.info(TAG,
                    "doc image doTextTransform end, costTime: " + (entTime - beginTime) + "batchCount : "
                            + batchCount + "validOcrCount: " + validOcrCount);

            // Per-path deletion covers every asset fetched in this run, including skipped and
            // invalid ones.
            if (!docImagesCleared) {
                DocumentImageStorage.deleteSavedDocImagesWithPath(needDeletedFilePaths);
            }

            result = true;
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG,
                    "doTextTransform for [" + mResource + "]failed, exception:" + e.getMessage(), e);
            result = false;
        } finally {
            // The cached RecursiveCharacterTextSplitter instance is released whether the run succeeded or threw.
            InstanceCache.removeInstance(RecursiveCharacterTextSplitter.class);
        }

        // Vector creation is dispatched whenever any OCR text was indexed, even if a later batch
        // threw and result is false.
        if (validOcrCount > 0) {
            Dispatcher.getInstance().dispatchWork("createVector", mResource, new Bundle());
        }
        return result;
    }

    @Override
    public void preHandleDataRecords(List<DataRecord> dataRecords) {
        // A null or empty list returns before initVars, so the quota is not initialised by such
        // calls.
        if (dataRecords == null || dataRecords.isEmpty()) {
            return;
        }
        initVars();
        List<DataRecord> contentFirst = new ArrayList<>();
        for (DataRecord record : dataRecords) {
            if (supportFileContent(record)) {
                // Inserting at index 0 puts qualifying records first but reverses their order:
                // qualifying A, B and other C become B, A, C.
                contentFirst.add(0, record);
            } else {
                contentFirst.add(record);
            }
        }
        dataRecords.clear();
        dataRecords.addAll(contentFirst);
        super.preHandleDataRecords(dataRecords);
        DmpLog.debug(TAG, "preHandleDataRecords start:" + mRestFileContentCount);
        for (DataRecord record : dataRecords) {
            // Qualifying records keep content until the quota runs out, then have content,
            // supportContent and highlight cleared like every non-qualifying record; with quota 1
            // and order B, A, C only B keeps its content.
            if (mRestFileContentCount > 0 && supportFileContent(record)) {
                    mRestFileContentCount--;
            } else {
                record.putField(mFileContentField, null);
                record.putField(mSupportContentField, 0);
                record.putField(mHighlightField, null);
            }
        }
        DmpLog.debug(TAG, "preHandleDataRecords end:" + mRestFileContentCount);
    }

    @Override
    public void preprocessCacheRecord(List<DataRecord> records) {
        if (records != null && !records.isEmpty()) {
            for (DataRecord record : records) {
                // Only ResolvingDataRecord instances get auto-resolve turned on; other records are
                // left unchanged.
                if (record instanceof ResolvingDataRecord) {
                    ((ResolvingDataRecord) record).setAutoResolve(true);
                }
            }
        }
    }
}
