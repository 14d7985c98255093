/*
 * Restore-side base that reads a backed-up index database and hands its rows to subclasses as
 * asset, chunk and embedding records. Construction resolves the resource name and id, decides move
 * mode from the configure helper, and then runs init, which opens the backup database only when
 * move mode finds a valid index entity and a summary. Every query helper takes the database
 * explicitly and reports errors through null, -1 or an empty map instead of throwing. Vector
 * restore first runs a one-time compatibility check against the summary (embedding version, chunk
 * size, dimension). It then reuses stored dense and sparse vectors by their vector text and
 * computes only the missing ones through the AI search service.
 */
package com.oplus.oss.backup;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.oss.backup.event.BackupEventDbHelper;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter;
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData;
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData;
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils;
import com.oplus.oss.enginecore.storageengine.utils.CursorValues;
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sqlcipher.database.SQLiteDatabase;

// Abstract base for restore-index handlers. Provides SQLite query
// helpers for pulling metainfo, asset, chunkinfo and embedding rows
// out of the backup database. Subclasses implement
// restoreContext/restoreAsset/restoreTheme.
//
// Decides at init-time whether the backup contains this resource
// (mHasDatabase / mHasValidDatabase).
public abstract class BaseRestoreIndex {
    private static final String TAG = "BaseRestoreIndex";

    /**
     * Table that holds per-document rows; getHighlightContent and getDocIDFromMetainfo read from
     * it by docID or by a caller-named column.
     */
    protected static final String RESTORE_META_INFO_TABLE_NAME = "metainfo";
    /**
     * Columns of the backup asset table that assetIsInvalid filters on; a backupValid value of 0
     * is the matching state.
     */
    public static final String COLUMN_NAME_BACKUP_VALID = "backupValid";
    public static final String COLUMN_NAME_BACKUP_DOC_ID = "backupDocID";
    private static final String COLUMN_NAME_KEY = "name";
    public static final String TABLE_KEY = "table";
    /**
     * Key column shared by docvector and chunkvector; the embedding maps are keyed by its value.
     */
    public static final String COLUMN_NAME_VECTOR_TEXT = "vectorText";

    /**
     * Position of sparseweight in the three-column projection vectorText, embedding, sparseweight
     * used by both embedding-map queries.
     */
    private static final int SPARSE_WEIGHT_INDEX = 2;

    /**
     * Source of move mode, of the per-resource index database entity and of the backup summary.
     */
    private final BackupConfigureHelper mBackupConfigureHelper;

    /**
     * Only becomes true in move mode, and init clears it again when the summary is missing or
     * opening fails, so code that checks it can rely on mSummaryEntity and mDatabase being set.
     */
    protected boolean mHasDatabase;
    /**
     * Result of the existKeywordColumns hook, evaluated once after the database is opened;
     * isInitVectorState refuses vectors when it is false.
     */
    protected boolean mHasValidDatabase;
    /**
     * Set before the vector checks run, so restoreVector runs isInitVectorState once and later
     * calls reuse mIsVectorAvailable even when the check failed.
     */
    protected boolean mIsInitVectorState = false;
    protected boolean mIsVectorAvailable;
    protected boolean mIsMoveMode;
    /**
     * Embedding dimension, assigned only when isInitVectorState passes every check; it stays 0
     * otherwise.
     */
    protected int mDim;
    protected String mResource;
    protected int mResourceID;

    /**
     * Backup database opened in init through BackupEventDbHelper; it stays null when no usable
     * backup exists, so helpers called with it must be guarded by mHasDatabase.
     */
    protected SQLiteDatabase mDatabase;

    protected BackupSummaryEntity mSummaryEntity;
    /**
     * Per-resource description of the backup index, used for the resource name, the asset
     * store-field config and the encryption flag.
     */
    protected BackupDatabaseEntity mIndexDatabaseEntity;

    /**
     * Pairs a dense and an optional sparse vector with its position in the list passed to
     * restoreVector, so results fetched out of order can be put back in place.
     */
    public static class IndexEmbeddingEntity {
        private int mIndex;
        private float[] mEmbedding;
        private SparseArray<Float> mSparseWeights;

        /**
         * Leaves the sparse weights null; restoreVector passes that null through to the output
         * vector.
         */
        public IndexEmbeddingEntity(int index, float[] embedding) {
            this.mIndex = index;
            this.mEmbedding = embedding;
        }

        public IndexEmbeddingEntity(int index, float[] embedding, SparseArray<Float> sparseWeights) {
            this.mIndex = index;
            this.mEmbedding = embedding;
            this.mSparseWeights = sparseWeights;
        }

        public int getIndex() {
            return mIndex;
        }

        public float[] getEmbedding() {
            return mEmbedding;
        }

        public SparseArray<Float> getSparseWeights() {
            return mSparseWeights;
        }

        public static float[] extractEmbedding(IndexEmbeddingEntity entity) {
            return entity.mEmbedding;
        }
    }

    /**
     * Looks up the numeric id from the name; the other constructor does the reverse, so both
     * fields are set before init uses mResource.
     */
    public BaseRestoreIndex(BackupConfigureHelper backupConfigureHelper, String resource) {
        this.mBackupConfigureHelper = backupConfigureHelper;
        this.mResource = resource;
        this.mResourceID = ConfigManager.getInstance().getResourceId(resource);
        mIsMoveMode = backupConfigureHelper.existConfigure();
        // init calls the overridable existKeywordColumns from inside the constructor, so a
        // subclass override runs before that subclass's own field initializers have been applied.
        init();
    }

    public BaseRestoreIndex(BackupConfigureHelper backupConfigureHelper, int resourceID) {
        this.mBackupConfigureHelper = backupConfigureHelper;
        this.mResourceID = resourceID;
        this.mResource = ConfigManager.getInstance().getResource(resourceID);
        mIsMoveMode = backupConfigureHelper.existConfigure();
        init();
    }

   /**
    * Any exception in this sequence leaves mHasDatabase false, so a failed open behaves like a
    * backup without this resource.
    */
   private void init() {
        try {
            if (mIsMoveMode) {
                mIndexDatabaseEntity = mBackupConfigureHelper.getIndexDatabaseEntity(mResource);
                // Needs both an index entity for this resource and a positive valid flag in
                // RestorePrefs under the entity's resource name.
                mHasDatabase = mIndexDatabaseEntity != null && (RestorePrefs.getInstance().getValidResource(mIndexDatabaseEntity.getResource()));
            }

            DmpLog.debug(TAG, "[" + mResource + "] mHasDatabase = " + mHasDatabase + " , mIndexDatabaseEntity = " + mIndexDatabaseEntity);
            if (mHasDatabase) {
                mSummaryEntity = mBackupConfigureHelper.getSummaryEntity();
                // Without a summary the vector checks cannot read chunk size, dimension or
                // version, so in move mode the database is marked absent before it is opened.
                if (mSummaryEntity == null) {
                    if (!mIsMoveMode) {
                        return;
                    }
                    mHasDatabase = false;
                    return;
                }
                // The database is opened only after the summary is known, and the column hook runs
                // against this open handle.
                mDatabase = BackupEventDbHelper.getRestoreInstance(mIndexDatabaseEntity).getWritableDatabase();
                mHasValidDatabase = existKeywordColumns();
            }
        } catch (Exception e) {
            mHasDatabase = false;
            DmpLog.report(TAG, "init error : " + e);
        }
    }

    public abstract List<FileContentItem> restoreContext(int assetID, Object assetFile);

    public abstract String restoreAsset(String docID);

    /**
     * Runs inside init once mDatabase is open; overrides typically call existIndex or
     * doesColumnExist here.
     */
    public boolean existKeywordColumns() {
        // Hook for subclasses to veto specific columns. Default: assume valid.
        return true;
    }

    public boolean doesTableExist(SQLiteDatabase db, String tableName) {
        // Counts sqlite_master rows with type table and the given name; a count of 1 or more means
        // the table exists.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Returns true for a null or empty column list. Otherwise it requires every distinct requested
     * name to appear among the table's columns.
     */
    public boolean doesColumnExist(SQLiteDatabase database, String tableName, String... columnNames) {
        if (columnNames == null || columnNames.length == 0) {
            return true;
        }

        // Duplicates collapse here. For example, asking for a, b, a needs only a and b to be
        // found, since totalCount becomes 2.
        Set<String> allTargetColumns = Arrays.stream(columnNames).collect(Collectors.toSet());
        int existCount = 0;
        int totalCount = allTargetColumns.size();

        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {
            while (cursor.moveToNext()) {
                int columnNameIndex = cursor.getColumnIndex(COLUMN_NAME_KEY);
                // Without a name field in the result the check cannot be made and reports the
                // columns as missing.
                if (columnNameIndex < 0) {
                    return false;
                }
                String currentColumnName = cursor.getString(columnNameIndex);
                if (allTargetColumns.contains(currentColumnName)) {
                    existCount++;
                }
            }
        } catch (Exception e) {
            // After an error the method still compares whatever was counted before the failure
            // against the target.
            DmpLog.report(TAG, "doesColumnExist happen error: " + e);
        }

        return existCount == totalCount;
    }

    /**
     * Reports encryption support only when a backup database was actually opened for this
     * resource; otherwise it is false without asking the entity.
     */
    public boolean isSupportEncryptionDatabase() {
        if (mIndexDatabaseEntity == null || mDatabase == null) {
            return false;
        }

        if(!mHasDatabase) {
            return false;
        }

        return mIndexDatabaseEntity.isSupportEncryptionDatabase();
    }

    /**
     * The first argument is a table name and the rest are column names, checked against the opened
     * backup database.
     */
    public boolean existIndex(String index, String... key) {
        if(!mHasDatabase) {
            DmpLog.report(TAG, "mHasDatabase is  false");
            return false;
        }
        return doesColumnExist(mDatabase, index, key);
    }

    public List<AssetMetaData> getAsset(SQLiteDatabase db, String selection, String selectionArgs) {
        // Prefers the backup entity's resource name, because RestorePrefs tracks validity per
        // backed-up resource.
        String resource = (mIndexDatabaseEntity == null) ? mResource : mIndexDatabaseEntity.getResource();
        // In move mode the asset table itself must be marked valid, otherwise the call returns
        // null instead of an empty list.
        if (mIsMoveMode && !RestorePrefs.getInstance().getValidResourceTable(resource, "asset")) {
            DmpLog.report(TAG, "res: [" + mResource + "]not have valid Resource");
            return null;
        }

        List<AssetMetaData> assetEntityList = new ArrayList<>();
        // The five fixed columns come first and the configured store fields follow, all read back
        // by name.
        List<String> columns = new ArrayList<>();
        columns.add("assetID");
        columns.add("uri");
        columns.add("sha256");
        columns.add("type");
        columns.add("reserved");

        List<StoreFieldConfig> restoreAssetConfig = null;
        // The store-field config only comes from the backup entity in move mode. Outside move
        // mode, or without a config, the method returns null at the next check.
        if (mIsMoveMode && mIndexDatabaseEntity != null) {
            restoreAssetConfig = mIndexDatabaseEntity.getAssetStoreConfig();
        }

        if (restoreAssetConfig == null) {
            DmpLog.report(TAG, "old phone asset config store field is empty");
            return null;
        }

        for (StoreFieldConfig storeFieldConfig : restoreAssetConfig) {
            columns.add(storeFieldConfig.getFieldName());
        }

        selection += "=? and valid=?";
        String[] selectionValue = {selectionArgs, String.valueOf(0)};
        // Rows come back in ascending assetID order, so the list order is stable between calls.
        try (Cursor cursor = db.query("asset", columns.toArray(new String[0]), selection, selectionValue, null, null, "assetID ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int assetID = cursor.getInt(cursor.getColumnIndex("assetID"));
                    String assetUri = cursor.getString(cursor.getColumnIndex("uri"));
                    String assetSha256 = cursor.getString(cursor.getColumnIndex("sha256"));
                    int assetType = cursor.getInt(cursor.getColumnIndex("type"));
                    AssetMetaData assetEntity = new AssetMetaData(assetID, assetUri, assetType, assetSha256);
                    for (StoreFieldConfig storeFieldConfig : restoreAssetConfig) {
                        int columnIndex = cursor.getColumnIndex(storeFieldConfig.getFieldName());
                        // Each extra field is converted by its configured type and stored as an
                        // attribute under its field name.
                        Object value = CursorValues.getValue(storeFieldConfig.getFieldType(),cursor, columnIndex);
                        assetEntity.setAttribute(storeFieldConfig.getFieldName(), value);
                    }
                    assetEntityList.add(assetEntity);
                }
            }
        } catch (Exception e) {
            // A failure midway discards rows already read and returns null.
            DmpLog.report(TAG, "old phone get asset happen error : " + e);
            return null;
        }
        return assetEntityList;
    }

    public boolean assetIsInvalid(SQLiteDatabase db, int assetID) {

        // The export flavor from the backup summary short-circuits to false without touching the
        // database.
        String flavor = mSummaryEntity.getDmpConfigureEntity().getFlavor();
        if (TextUtils.equals(flavor, "export")) {
            return false;
        }

        if (TextUtils.equals("domestic", "export")) {
            return false;
        }

        List<String> columns = new ArrayList<>();
        columns.add("assetID");
        // Matches asset rows whose backupDocID equals the given id and whose backupValid is 0.
        String selectionKey = COLUMN_NAME_BACKUP_DOC_ID + "=? and " + COLUMN_NAME_BACKUP_VALID + "=?";
        String[] selectionValue = {String.valueOf(assetID), String.valueOf(0)};
        try (Cursor cursor = db.query("asset", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {
            if (cursor != null) {
                // Returns true when at least one such row exists and false when none does.
                int matchCount = cursor.getCount();
                return matchCount > 0;
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "in asset, asset happen error : " + e);
        }
        DmpLog.report(TAG, "in asset, happen error set invalid");
        // A query error or a null cursor falls through to here and returns true.
        return true;
    }

    /**
     * Returns the highlight column of the first metainfo row with this docID, or null when no row
     * matches or the query fails.
     */
    public String getHighlightContent(SQLiteDatabase db, int docID) {
        List<String> columns = new ArrayList<>();
        columns.add("highlight");
        String selectionKey = "docID=?";
        String[] selectionValue = {String.valueOf(docID)};
        try (Cursor cursor = db.query(RESTORE_META_INFO_TABLE_NAME, columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {
            if (cursor != null) {
                // The loop body returns on its first pass, so this acts as a single if on the
                // first row.
                while (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "in metainfo, getHighlightContent happen error : " + e);
            return null;
        }
        return null;
    }

    /**
     * Looks up docID in metainfo where the caller-named column equals the given value; -1 stands
     * for both no match and a query error.
     */
    public int getDocIDFromMetainfo(SQLiteDatabase db, String selection, String selectionArgs) {
        List<String> columns = new ArrayList<>();
        columns.add("docID");
        String selectionKey = selection + "=?";
        String[] selectionValue = {String.valueOf(selectionArgs)};
        try (Cursor cursor = db.query(RESTORE_META_INFO_TABLE_NAME, columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {

            if (cursor != null) {
                while (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception ignored) {
            return -1;
        }
        return -1;
    }

    /**
     * Returns only rows with valid = 0, in chunkID order. Each ChunkMetaData carries the requested
     * docID. The content is stored under the config's field id, narrowed to short. Returns null on
     * error and an empty list when nothing matches.
     */
    public List<ChunkMetaData> getChunkInfo(SQLiteDatabase db, ChunkOnFieldConfig chunkOnFieldConfig, int docID) {
        List<String> columns = new ArrayList<>();
        columns.add("chunkID");
        columns.add("docID");
        columns.add("assetID");
        columns.add(chunkOnFieldConfig.fieldName);
        String selectionKey = "docID=? and valid=?";
        String[] selectionValue = {String.valueOf(docID), String.valueOf(0)};
        List<ChunkMetaData> chunkEntityList = new ArrayList<>();
        try (Cursor cursor = db.query("chunkinfo", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, "chunkID ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int indexChunkID = cursor.getColumnIndex("chunkID");
                    int indexDocID = cursor.getColumnIndex("docID");
                    int indexAssetID = cursor.getColumnIndex("assetID");
                    int indexContent = cursor.getColumnIndex(chunkOnFieldConfig.fieldName);
                    int chunkID = cursor.getInt(indexChunkID);
                    int restoreDocID = cursor.getInt(indexDocID);
                    // A SQL NULL assetID is mapped to -1 instead of the 0 that getInt would give.
                    int assetID = cursor.isNull(indexAssetID) ? -1 : cursor.getInt(indexAssetID);

                    Object content = CursorValues.getValue(chunkOnFieldConfig.getFieldType(),cursor, indexContent);

                    ChunkMetaData chunkEntity = new ChunkMetaData(chunkID, docID, assetID);
                    chunkEntity.setAttribute((short) chunkOnFieldConfig.getField(), content);
                    chunkEntityList.add(chunkEntity);
                }
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "by docID, get chunkInfo happen error : " + e.toString());
            return null;
        }
        return chunkEntityList;
    }

    /**
     * Unlike getChunkInfo, this does not filter on valid, so invalid chunks are included too. Each
     * ChunkMetaData carries the requested assetID and the docID read from the row, with content
     * stored under the field id narrowed to short.
     */
    public List<ChunkMetaData> getChunkInfoByAssetID(SQLiteDatabase db, ChunkOnFieldConfig chunkOnFieldConfig, int assetID) {
        List<String> columns = new ArrayList<>();
        columns.add("chunkID");
        columns.add("docID");
        columns.add("assetID");
        columns.add(chunkOnFieldConfig.fieldName);
        String selectionKey = "assetID=?";
        String[] selectionValue = {String.valueOf(assetID)};
        List<ChunkMetaData> chunkEntityList = new ArrayList<>();
        try (Cursor cursor = db.query("chunkinfo", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, "chunkID ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int indexChunkID = cursor.getColumnIndex("chunkID");
                    int indexDocID = cursor.getColumnIndex("docID");
                    int indexAssetID = cursor.getColumnIndex("assetID");
                    int indexContent = cursor.getColumnIndex(chunkOnFieldConfig.fieldName);
                    int chunkID = cursor.getInt(indexChunkID);
                    int docID = cursor.getInt(indexDocID);
                    int restoreDocID = cursor.getInt(indexAssetID);

                    Object content = CursorValues.getValue(chunkOnFieldConfig.getFieldType(), cursor, indexContent);

                    ChunkMetaData chunkEntity = new ChunkMetaData(chunkID, docID, assetID);
                    chunkEntity.setAttribute((short) chunkOnFieldConfig.getField(), content);
                    chunkEntityList.add(chunkEntity);
                }
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "by docID, get chunkInfo happen error : " + e.toString());
            return null;
        }
        return chunkEntityList;
    }

    /**
     * Returns the first embedding blob in docvector for this docID and field number, or null when
     * there is no row or the query fails.
     */
    public byte[] getDocumentEmbeddingBlob(SQLiteDatabase db, int docID, int field) {
        List<String> columns = new ArrayList<>();
        columns.add("embedding");

        String selectionKey = "docID=? and field=?";
        String[] selectionValue = {String.valueOf(docID), String.valueOf(field)};
        try (Cursor cursor = db.query("docvector", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToFirst()) {
                    return cursor.getBlob(0);
                }
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "by docID, get chunkInfo happen error : " + e.toString());
            return null;
        }
        return null;
    }

    /**
     * Fetches docvector rows whose vectorText is in the given set and keys them by that text. Each
     * pair holds the dense embedding blob first and the sparse weight blob second, and either may
     * be null.
     */
    public Map<String, Pair<byte[], byte[]>> getDocumentEmbeddingBlob(SQLiteDatabase db, Set<String> vectorTextSet) {
        List<String> columns = new ArrayList<>();
        columns.add(COLUMN_NAME_VECTOR_TEXT);
        columns.add("embedding");
        columns.add("sparseweight");

        StringBuilder selectionKeyBuilder = new StringBuilder();
        selectionKeyBuilder.append(COLUMN_NAME_VECTOR_TEXT);
        selectionKeyBuilder.append(" IN");
        selectionKeyBuilder.append("(");
        // One placeholder is written per set element, and the element array built below binds them
        // in the same iteration order.
        selectionKeyBuilder.append(TableAdapter.buildPlaceholders(vectorTextSet.size()));
        selectionKeyBuilder.append(")");
        String selectionKey = selectionKeyBuilder.toString();
        String[] selectionValue = vectorTextSet.toArray(new String[0]);
        Map<String, Pair<byte[], byte[]>> result = new HashMap<>();
        try (Cursor cursor = db.query("docvector", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String vectorText = cursor.getString(0);
                    // If several rows share a vectorText, the last row read wins.
                    result.put(vectorText, new Pair<>(cursor.getBlob(1), cursor.getBlob(SPARSE_WEIGHT_INDEX)));
                }
            }
        } catch (Exception e) {
            // Errors are logged and the map filled so far is returned, never null, so callers see
            // a partial or empty result.
            DmpLog.errorWithThrowable(TAG, "by docID, get chunkInfo happen error : ", e);
        }
        return result;
    }

    /**
     * Same lookup as the set-based getDocumentEmbeddingBlob, but against chunkvector, for
     * chunk-level vectors.
     */
    public Map<String, Pair<byte[], byte[]>> getChunkEmbeddingBlob(SQLiteDatabase db, Set<String> vectorTextSet) {
        List<String> columns = new ArrayList<>();
        columns.add(COLUMN_NAME_VECTOR_TEXT);
        columns.add("embedding");
        columns.add("sparseweight");

        StringBuilder selectionKeyBuilder = new StringBuilder();
        selectionKeyBuilder.append(COLUMN_NAME_VECTOR_TEXT);
        selectionKeyBuilder.append(" IN");
        selectionKeyBuilder.append("(");
        selectionKeyBuilder.append(TableAdapter.buildPlaceholders(vectorTextSet.size()));
        selectionKeyBuilder.append(")");
        String selectionKey = selectionKeyBuilder.toString();
        String[] selectionValue = vectorTextSet.toArray(new String[0]);
        Map<String, Pair<byte[], byte[]>> result = new HashMap<>();
        try (Cursor cursor = db.query("chunkvector", columns.toArray(new String[0]), selectionKey, selectionValue, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String vectorText = cursor.getString(0);
                    result.put(vectorText, new Pair<>(cursor.getBlob(1), cursor.getBlob(SPARSE_WEIGHT_INDEX)));
                }
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "by docID, get chunkInfo happen error : ", e);
        }
        return result;
    }

    /**
     * Decides once whether stored vectors are usable. The checks run in order: database present,
     * columns valid, embedding version, chunk size, then dimension. The first failure sets
     * mIsVectorAvailable to false and stops.
     */
    public void isInitVectorState(AiSearchService aiCapability) {
        mIsInitVectorState = true;
        // Checking mHasDatabase first also ensures mSummaryEntity is set, which
        // matchEmbeddingVersion and the chunk-size check dereference.
        if (!mHasDatabase) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "current resource does not databases");
            return;
        }
        if (!mHasValidDatabase) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "current resource does not restore table and cloumn");
            return;
        }
        if (!matchEmbeddingVersion()) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "new phone or old phone , embedding version no match");
            return;
        }
        try {
            RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = InstanceCache.getInstance(RecursiveCharacterTextSplitter.class);
            if (recursiveCharacterTextSplitter == null) {
                mIsVectorAvailable = false;
                DmpLog.report(TAG, "get RecursiveCharacterTextSplitter single instance return null");
                return;
            }
            // Stored chunks are only reusable when the current splitter cuts text with the same
            // chunk size that the backup was built with.
            int newPhoneChunkSize = recursiveCharacterTextSplitter.getChunkSize();
            int oldPhoneChunkSize = mSummaryEntity.getChunkSize();
            if (newPhoneChunkSize != oldPhoneChunkSize) {
                mIsVectorAvailable = false;
                DmpLog.report(TAG, "the chunk size of new phone is not the same old phone");
                return;
            }
        } catch (Exception e) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "new phone , get chunk size happen error: " + e);
            return;
        }
        int oldPhoneEmbeddingDim = mSummaryEntity.getDim();
        // A backup dimension of 0 means none was recorded, and vectors are refused even if the
        // current side also reports 0.
        if (oldPhoneEmbeddingDim == 0) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "old phone , embedding dim does not exist");
            return;
        }
        // The current dimension comes from the DmpVectorDim setting. When that is 0 it falls back
        // to the service's getVersionCode value, or stays 0 if the service is null or returns
        // null.
        int newPhoneEmbeddingDim = DmpSettings.getInt("DmpVectorDim", 0);
        if (newPhoneEmbeddingDim == 0) {
            try {
                if (aiCapability != null)
                    newPhoneEmbeddingDim = (aiCapability.getVersionCode() != null ? aiCapability.getVersionCode() : 0);
                else DmpLog.report(TAG, "isInitVectorState, aiCapability is null");
            } catch (Exception e) {
                mIsVectorAvailable = false;
                DmpLog.report(TAG, "new phone , get embedding dim happen error: " + e);
                return;
            }
        }
        // For example, a backup dim of 768 against a current dim of 512 disables reuse; only equal
        // values reach the success path.
        if (newPhoneEmbeddingDim != oldPhoneEmbeddingDim) {
            mIsVectorAvailable = false;
            DmpLog.report(TAG, "the dim of new phone is not the same old phone");
            return;
        }
        // mDim is written only here, together with availability, so a failed check never leaves a
        // stale dimension.
        mDim = newPhoneEmbeddingDim;
        mIsVectorAvailable = true;
    }

    /**
     * Compares the backup and current embedding versions with the part after the last dot removed.
     * For example, 2.1.4 and 2.1.9 both give 2.1 and match, while 2.1.4 and 2.2.4 do not. A
     * version without a dot, or a missing one, fails.
     */
    public boolean matchEmbeddingVersion() {
        String localVersion = mSummaryEntity.getEmbeddingVersion();
        String embeddingVersion = DmpSettings.getString("DmpVectorVersion", "");
        // 找到最后一个点的索引
        if (localVersion == null || localVersion.lastIndexOf(".") < 0) {
            DmpLog.report(TAG, "old phone oldEmbeddingVersion is empty or do not exist .");
            return false;
        }

        if (embeddingVersion == null || embeddingVersion.lastIndexOf(".") < 0) {
            DmpLog.report(TAG, "new phone oldEmbeddingVersion is empty or do not exist .");
            return false;
        }

        // 截取子字符串
        String oldEmbeddingVersionLast = localVersion.substring(0, localVersion.lastIndexOf("."));
        String newEmbeddingVersionLast = embeddingVersion.substring(0, embeddingVersion.lastIndexOf("."));

        // 判断截取后的字符串是否相等
        if (!TextUtils.equals(oldEmbeddingVersionLast, newEmbeddingVersionLast)) {
            DmpLog.report(TAG, "new phone and old phone before two version is not equal"
                    + "old: [" + oldEmbeddingVersionLast + "] new: [" + newEmbeddingVersionLast + "]");
            return false;
        }

        return true;
    }

    /**
     * Returns one vector per entry of vectorIndexList in the same order. It reuses stored vectors
     * where possible and calls searchBatch only for the rest. Null means vectors are unavailable
     * or the search could not cover every missing entry.
     */
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService aiCapability, List<ChunkVectorField> vectorIndexList) {
        if (mIsMoveMode) {
            DmpLog.info(TAG, "res: [" + mResource + "] moveUp restore vector");
        }

        // The first call runs the compatibility check. Later calls reuse its outcome even if
        // aiCapability differs.
        if (!mIsInitVectorState) {
            isInitVectorState(aiCapability);
        }
        if (!mIsVectorAvailable) {
            DmpLog.report(TAG, "res: [" + mResource+"] mIsVectorAvailable is false, can't restore Vector");
            return null;
        }
        SparseArray<ChunkVectorField> needToSearchList = new SparseArray<>();
        SparseArray<IndexEmbeddingEntity> oldPhoneEmbeddingList = new SparseArray<>();
        SparseArray<IndexEmbeddingEntity> newPhoneEmbeddingList = new SparseArray<>();
        int size = vectorIndexList.size();

        // Both lookups use every vector text, whatever its level; the per-entry level picks which
        // map is consulted below.
        Map<String, Pair<byte[], byte[]>> documentEmbeddingBlob = getOldDocLevelEmbedding(vectorIndexList);
        Map<String, Pair<byte[], byte[]>> chunkEmbeddingBlob = getOldChunkLevelEmbedding(vectorIndexList);

        if ((documentEmbeddingBlob != null && documentEmbeddingBlob.isEmpty()) || (chunkEmbeddingBlob != null && chunkEmbeddingBlob.isEmpty())) {
            String type = "both docLevel and chunkLevel";
            if (!documentEmbeddingBlob.isEmpty()) {
                type = "chunkLevel";
            } else if (!chunkEmbeddingBlob.isEmpty()) {
                type = "docLevel";
            }
            DmpLog.debug(TAG, "resource: " + mResource + " " + type + " restore vector has not match vectorText");
        }
        // Entries are sorted by list position. A decoded stored vector with a non-null dense part
        // goes to the old-phone list, and everything else is queued for a new search.
        for (int i = 0; i < size; ++i) {
            ChunkVectorField vectorIndexEntity = vectorIndexList.get(i);
            String vectorText = vectorIndexEntity.getVectorText();
            if (vectorIndexEntity.getDocLevel() && documentEmbeddingBlob != null && documentEmbeddingBlob.containsKey(vectorText)) {
                IndexEmbeddingEntity indexEmbeddingEntity = getEmbeddingByEmbeddingBlob(i, documentEmbeddingBlob.get(vectorText));
                if (indexEmbeddingEntity != null && IndexEmbeddingEntity.extractEmbedding(indexEmbeddingEntity) != null) {
                    DmpLog.debug(TAG,  "from old phone, get embedding. vectorField = " + DmpLog.sanitize(GsonHelper.toJson(vectorIndexEntity)));
                    oldPhoneEmbeddingList.put(i, indexEmbeddingEntity);
                } else {
                    needToSearchList.put(i, vectorIndexEntity);
                }
            } else if (!vectorIndexEntity.getDocLevel() && chunkEmbeddingBlob != null && chunkEmbeddingBlob.containsKey(vectorText)) {
                IndexEmbeddingEntity indexEmbeddingEntity = getEmbeddingByEmbeddingBlob(i, chunkEmbeddingBlob.get(vectorText));
                if (indexEmbeddingEntity != null && IndexEmbeddingEntity.extractEmbedding(indexEmbeddingEntity) != null) {
                    DmpLog.debug(TAG,  "from old phone, get embedding. vectorField = " + DmpLog.sanitize(GsonHelper.toJson(vectorIndexEntity)));
                    oldPhoneEmbeddingList.put(i, indexEmbeddingEntity);
                } else {
                    needToSearchList.put(i, vectorIndexEntity);
                }
            } else {
                needToSearchList.put(i, vectorIndexEntity);
            }
        }
        // SparseArray keeps its keys in ascending order, so the search strings follow list order.
        // keyAt maps each result back to its original position.
        int needToSearchSize = needToSearchList.size();
        List<String> searchStr = new ArrayList<>();
        if (needToSearchSize > 0) {
            for (int i = 0; i < needToSearchSize; ++i) {
                ChunkVectorField vectorField = needToSearchList.valueAt(i);
                searchStr.add(vectorField.getVectorText());
            }
            String[] searchStrArray = searchStr.toArray(new String[0]);
            // Without a search service, any entry that still needs a vector makes the whole
            // restore return null.
            List<LocalSearchClientImpl.EmbeddingVector> embeddingVectorList = aiCapability == null ? null : aiCapability.searchBatch(searchStrArray);
            if (embeddingVectorList == null || embeddingVectorList.isEmpty()) {
                return null;
            }
            // A count mismatch would make the positional mapping wrong, so a partial batch is
            // rejected. For example, sending 3 texts and getting 2 vectors back returns null.
            if (embeddingVectorList.size() != searchStrArray.length) {
                return null;
            }
            for (int i = 0; i < needToSearchSize; ++i) {
                // For example, with 3 entries where only position 0 was stored, texts 1 and 2 are
                // searched and results 0 and 1 land at keys 1 and 2.
                int index = needToSearchList.keyAt(i);
                newPhoneEmbeddingList.put(index, new IndexEmbeddingEntity(index, embeddingVectorList.get(i).getVector(), embeddingVectorList.get(i).getSparseWeights()));
            }
        }
        // Every position is filled from exactly one of the two lists, because each index was
        // placed in either the old list or the search list above.
        float[][] embeddings = new float[size][];
        SparseArray<Float>[] sparseWeights = new SparseArray[size];
        for (int i = 0; i < size; ++i) {
            if (oldPhoneEmbeddingList.contains(i)) {
                IndexEmbeddingEntity indexEmbeddingEntity = oldPhoneEmbeddingList.get(i);
                embeddings[i] = indexEmbeddingEntity.getEmbedding();
                sparseWeights[i] = indexEmbeddingEntity.getSparseWeights();
            } else {
                IndexEmbeddingEntity embeddingEntity = newPhoneEmbeddingList.get(i);
                embeddings[i] = embeddingEntity.getEmbedding();
                sparseWeights[i] = embeddingEntity.getSparseWeights();
            }
        }
        List<LocalSearchClientImpl.EmbeddingVector> embeddingVectors = new ArrayList<>();
        for (int i = 0; i < size; ++i) {
            embeddingVectors.add(new LocalSearchClientImpl.EmbeddingVector(embeddings[i], sparseWeights[i]));
        }

        return embeddingVectors;
    }

    /**
     * Default does nothing; subclasses that keep themes override it to drop the given assets and
     * documents.
     */
    public void restoreTheme(List<String> removeAssetIDList, List<Long> removeDocIDList) {
    }

    /**
     * Decodes a stored pair into an entity tagged with the given list position. Dense and sparse
     * parts are decoded independently, so either may be null. A null pair or a decoding exception
     * yields null, which restoreVector treats as needing a new search.
     */
    public IndexEmbeddingEntity getEmbeddingByEmbeddingBlob(int index, Pair<byte[], byte[]> embedBlobPair) {
        try {
            if (embedBlobPair == null) {
                DmpLog.debug(TAG, "old phone get vector by vector text happen error");
                return null;
            }
            byte[] oldPhoneDenseByte = embedBlobPair.first;
            byte[] oldPhoneSparseByte = embedBlobPair.second;
            // Sparse weights are deserialized into a sparse array of floats, and the dense blob is
            // read as a float array.
            SparseArray<Float> sparseVector = oldPhoneSparseByte == null ? null : VectorUtils.Companion.deserializeWeights(oldPhoneSparseByte);
            float[] denseVector = oldPhoneDenseByte == null ? null : VectorUtils.Companion.bytesToFloats(oldPhoneDenseByte);
            return new IndexEmbeddingEntity(index, denseVector, sparseVector);
        } catch (Exception e) {
            DmpLog.report(TAG, "restoreVector happen error : " + e);
        }
        return null;
    }

    /**
     * Collects the distinct vector texts from the list and looks them up in docvector. Null is
     * returned only when building the set or the lookup throws.
     */
    public Map<String, Pair<byte[], byte[]>> getOldDocLevelEmbedding(List<ChunkVectorField> vectorIndexList) {
        try {
            Set<String> documentVectorTextSet = vectorIndexList.stream()
                    .map(ChunkVectorField::getVectorText)
                    .collect(Collectors.toSet());
            return getDocumentEmbeddingBlob(mDatabase, documentVectorTextSet);
        } catch (Exception e) {
            DmpLog.report(TAG, "restoreVector happen error : " + e);
        }
        return null;
    }

    /**
     * Same as getOldDocLevelEmbedding, but the lookup goes to chunkvector.
     */
    public Map<String, Pair<byte[], byte[]>> getOldChunkLevelEmbedding(List<ChunkVectorField> vectorIndexList) {
        try {
            Set<String> chunkVectorTextSet = vectorIndexList.stream()
                    .map(ChunkVectorField::getVectorText)
                    .collect(Collectors.toSet());
            return getChunkEmbeddingBlob(mDatabase, chunkVectorTextSet);
        } catch (Exception e) {
            DmpLog.report(TAG, "restoreVector happen error : " + e);
        }
        return null;
    }

}
