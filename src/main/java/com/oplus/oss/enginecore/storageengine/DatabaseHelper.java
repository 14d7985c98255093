/*
 * Creates, opens, upgrades and closes one SQLCipher-encrypted search database per resource id, and
 * names the tables and columns the storage engine uses. getHelper builds and caches a helper per
 * id under the class lock. Its constructor opens the database, so SQLiteOpenHelper runs onCreate,
 * onUpgrade or onDowngrade against the version packed by computeDbVersion, then onOpen. Full
 * rebuilds go through createAllTables, while onUpgrade's in-place steps add tables or columns.
 * openDatabase fetches the key once, tracks connections weakly for closeSafely, and deletes the
 * file when an open fails. Triggers carry valid-flag changes from metainfo and chunkinfo into
 * dependent tables.
 */
package com.oplus.oss.enginecore.storageengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.AssetConfig;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.InnerTypeConfig;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.config.oss.ResourceRus;
import com.oplus.oss.enginecore.storageengine.adapter.VersionTableAdapter;
import com.oplus.oss.enginecore.storageengine.constants.ResourceFilter;
import com.oplus.oss.exception.ExceptionReceiver;
import com.oplus.oss.server.config.ExternalConfigManager;
import com.oplus.oss.util.DebugLogger;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.DefaultDatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * getHelper picks this class or the ExternalDatabaseHelper subtype, chosen when
 * ExternalConfigManager reports the id as external; both share the schema and open logic below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Key into helperCache and into every ConfigManager lookup. It is assigned before the
     * constructor opens the database because openDatabase and the table builders read it.
     */
    public final int resourceId;

    /**
     * Resolved once at construction. It sets the ResourceFilter default for the textReviewResult
     * columns and appears in onOpen's log lines.
     */
    public final String resourceName;

    /**
     * Database key, null until the first successful lookup in openDatabase; every later open
     * passes the same value to SQLCipher.
     */
    public String password;

    /**
     * SparseArray is not synchronized, so reads and writes here go through the
     * DatabaseHelper.class monitor, either in cachedHelper or in getHelper's synchronized block.
     */
    public static final SparseArray<DatabaseHelper> helperCache = new SparseArray<>();

    /**
     * Receives each WeakReference from registerConnection once the garbage collector clears it;
     * releaseStaleConnections drains it to prune openConnections.
     */
    public final ReferenceQueue<SQLiteDatabase> staleQueue = new ReferenceQueue<>();

    /**
     * Keyed by the decimal string of the database object's hashCode, with weak values so this map
     * never keeps a connection reachable; closeSafely treats a non-empty map as connections that
     * may still be in use.
     */
    public final Map<String, WeakReference<SQLiteDatabase>> openConnections = new ConcurrentHashMap<>();

    /**
     * True while a key is held or being fetched, and reset on a failed lookup so the next open
     * retries it.
     */
    public final AtomicBoolean keyInitialized = new AtomicBoolean(false);

    /**
     * The unsigned shift keeps the top 8 bits in 0..255 even when bit 31 is set; for example
     * 0x0A050003 gives 10.
     */
    public int majorOf(int version) {
        return version >>> 24;
    }

    /**
     * For 0x0A050003 this gives 0x050003, which holds both the internal version in bits 16..23 and
     * the config version code in the low 16 bits, as packed by computeDbVersion.
     */
    public int internalOf(int version) {
        return 0xffffff & version;
    }

    /**
     * Maps each target major version to the step that brings a database up to it, in ascending key
     * order; upgradeStepwise looks up keys fromVersion+1 through toVersion. As an instance field
     * it is built before the constructor body runs, so it is ready when the constructor's
     * openWritable triggers onUpgrade.
     */
    public final SortedMap<Integer, Consumer<SQLiteDatabase>> upgradeActions = new TreeMap<Integer, Consumer<SQLiteDatabase>>() {
        {
            // The double-brace initializer fills the map at construction, binding each key to a
            // method of this anonymous TreeMap.
            put(8, this::applyMajor8);
            put(9, this::applyMajor9);
            put(10, this::applyMajor10);
        }

        // Each apply method forwards to the enclosing helper's upgrade method of the same step,
        // since the map itself has no method by that name.
        public final void applyMajor8(SQLiteDatabase db) {
            upgradeMajor7To8(db);
        }

        public final void applyMajor9(SQLiteDatabase db) {
            upgradeMajor8To9(db);
        }

        public final void applyMajor10(SQLiteDatabase db) {
            upgradeMajor9To10(db);
        }
    };

    public DatabaseHelper(int resourceId, String dbName, int dbVersion) {
        super(ContextUtils.getContext(), dbName, null, dbVersion, null, new DatabaseErrorHandler() {
            public final DefaultDatabaseErrorHandler mDefaultHandler = new DefaultDatabaseErrorHandler();
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                DmpLog.error(TAG, "onCorruption:" + dbObj);
                //处理损坏的db，执行默认的处理方式
                mDefaultHandler.onCorruption(dbObj);
                // The handler is built inside the super(...) call, before any field of this helper
                // is assigned, so it uses the captured constructor parameter and looks the name up
                // again.
                IndexStatusManager.getInstance().setCorrupted(ConfigManager.getInstance().getResource(resourceId), true);
                //发送损坏的广播通知
                Context context = ContextUtils.getContext();
                Intent intent = new Intent("com.oplus.dmp.action.STORAGE");
                intent.setComponent(new ComponentName(context, ExceptionReceiver.class));
                intent.putExtra("resource_id", resourceId);
                intent.putExtra("status", 1);
                context.sendBroadcast(intent);
                BuriedManager.getInstance().addExtraInfo("db:" + dbObj.getPath());
                throw new DatabaseReadWriteException("database corruption", 5011);
            }
        });

        DmpLog.info(TAG, "DatabaseHelper resID:" + resourceId + ", version:" + dbVersion);

        this.resourceId = resourceId;
        this.resourceName = ConfigManager.getInstance().getResource(resourceId);

        // WAL is enabled before the first open so that the connection opened below already uses
        // it; onOpen's wal_autocheckpoint and journal_size_limit then apply to that log.
        setWriteAheadLoggingEnabled(true);
        try {
            //尝试创建数据库， 如果失败，说明数据库损坏。需要删除重建。
            openWritable();
        } catch (SQLiteException exception) {
            // The file named from the current config is deleted, the resource is flagged
            // corrupted, and a level-1 event 5063 records whether the delete worked. openDatabase
            // has already tried the same delete before rethrowing, so deleted may be false. The
            // constructor then returns normally and getHelper still caches this helper, so a later
            // open retries from scratch.
            String dbNameTemp = DatabaseHelper.resolveDbName(resourceId);
            boolean deleteDbSucceed = ContextUtils.getContext().deleteDatabase(dbNameTemp);
            IndexStatusManager.getInstance().setCorrupted(ConfigManager.getInstance().getResource(resourceId), true);
            BuriedManager.getInstance().submit(BuriedModel.createLevelEvent(1,
                    5063, "redID:" + resourceId + ", dbName:" + dbNameTemp + ", deleted:" + deleteDbSucceed));
            return;
        }
    }

    /**
     * Gives the name the helper's file has whenever the config's resource equals ConfigManager's
     * name for the id; for example resource "file" gives "file-mini-search.db".
     */
    public static String resolveDbName(int resourceId) {
        return miniSearchDbName(ConfigManager.getInstance().getResource(resourceId));
    }

    public static String miniSearchDbName(final String packageName) {
        return packageName + "-mini-search.db";
    }

    /**
     * Packs the version for SQLiteOpenHelper: the config version code in the low 16 bits, the
     * larger internal version in bits 16..23, and a fixed 10 in the top byte (0xa000000 is 10 <<
     * 24). Example: version code 3, config internal 2 and RUS internal 5 give (5 << 16) |
     * 0x0A000000 | 3 = 0x0A050003, so majorOf is 10 and internalOf is 0x050003. The fields stay
     * apart only while the version code is below 65536 and the internal version below 256.
     */
    public static int computeDbVersion(IndexConfig config) {
        int major = config.getVersionCode();
        int internalVer = config.getInternalVersion();
        String resource = config.getResource();
        ResourceRus resourceRus = ConfigManager.getInstance().getRUSConfig().getResourceRus(resource);
        // A resource with no RUS entry counts as RUS internal version 0, so the config's own
        // internal version wins unless RUS is higher.
        int rusInternalVer = resourceRus == null ? 0 : resourceRus.getIndexInternalVersion();
        DmpLog.info(TAG, "getDbVersion, resource:" + resource + ", version:" + major
                + ", internalVer:" + internalVer + ", rusInternalVer:" + rusInternalVer);
        int targetInternalVer = rusInternalVer > internalVer ? rusInternalVer : internalVer;
        return (targetInternalVer << 16 | 0xa000000) | major;
    }

    /**
     * Double-checked lookup: the first read takes the class lock briefly through cachedHelper, and
     * only a miss enters the block that re-reads and constructs. Construction, including the first
     * open and any onCreate or onUpgrade, runs while holding DatabaseHelper.class. Because
     * cachedHelper needs that same lock, a slow open for one id stalls every other getHelper call.
     */
    public static DatabaseHelper getHelper(int resourceId) {
        DatabaseHelper result = cachedHelper(resourceId);
        if ( result == null) {
            synchronized (DatabaseHelper.class) {
                result = helperCache.get(resourceId);
                // The re-check under the lock keeps two threads that both missed from building two
                // helpers for one file; the thread that loses the race returns the helper read
                // just above.
                if (helperCache.get(resourceId) == null) {
                    IndexConfig config = ConfigManager.getInstance().getIndexConfig(resourceId);
                    DebugLogger.debug(TAG, "getDatabaseHelper by :" + resourceId);
                    if (ExternalConfigManager.isExternalResourceId(resourceId)) {
                        // Both types receive the same file name and packed version; only the class
                        // differs.
                        result = new ExternalDatabaseHelper(resourceId,
                                miniSearchDbName(config.getResource()), computeDbVersion(config));
                    } else {
                        result = new DatabaseHelper(resourceId,
                                miniSearchDbName(config.getResource()), computeDbVersion(config));
                    }
                    // Cached even when the constructor's open failed and the file was deleted, so
                    // later opens on this helper start again from an empty file.
                    helperCache.put(resourceId, result);
                }
            }
        }
        return result;
    }

    /**
     * Holds the same class monitor as getHelper's block, so the SparseArray is never read while it
     * is being updated.
     */
    private static synchronized DatabaseHelper cachedHelper(int resourceId) {
        return helperCache.get(resourceId);
    }

    /**
     * Rebuilds the whole schema in one transaction. Each create method drops its table first, so
     * all rows are lost; if any step throws, endTransaction runs without setTransactionSuccessful
     * and the whole rebuild rolls back. Order matters because SQLite drops a table's triggers with
     * it and needs a trigger's table to exist: metainfo comes before chunkinfo, thumbnail and
     * dataRecord, whose triggers sit on metainfo, and chunkinfo comes before the asset and vector
     * tables, whose triggers sit on chunkinfo.
     */
    private void createAllTables(final SQLiteDatabase database) {
        database.beginTransactionNonExclusive();
        try {
            createVersionTable(database);
            createMetaInfoTable(database);
            createInvListTables(database);
            createBriefTables(database);
            createDeletedMetaInfoTable(database);
            createPrefsTable(database);
            createChunkInvListTables(database);
            createChunkInfoTable(database);
            createAssetTable(database);
            createChunkVectorTables(database);
            createThumbnailTable(database);
            createDataRecordTable(database);
            createExtractTextTable(database);
            // The version row is written last, inside the same transaction, so it persists only
            // together with the tables it describes.
            VersionTableAdapter.saveVersion(database, ConfigManager.getInstance().getIndexConfig(resourceId));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Thumbnail rows have no primary key, so one docId may have several rows; valid starts at 0
     * and the trigger below sets it to 0 again when metainfo marks the document.
     */
    public void createThumbnailTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ThumbnailColumns.TABLE_NAME);
        String sql = "CREATE TABLE " + ThumbnailColumns.TABLE_NAME + "(" +
                ThumbnailColumns.COLUMN_DOC_ID + " INTEGER NOT NULL," +
                ThumbnailColumns.COLUMN_URI + " TEXT NOT NULL," +
                ThumbnailColumns.COLUMN_VALID + " INTEGER NOT NULL DEFAULT 0" + ");";
        db.execSQL(sql);
        createThumbnailTrigger(db);
    }

    public final void createThumbnailTrigger(final SQLiteDatabase db) {
        // Fires whenever metainfo.valid is written with 0, including writes that leave it at 0,
        // and then sets valid = 0 on every thumbnail row with that docId. metainfo must already
        // exist, which createAllTables ensures by creating it first.
        String triggerSql = "CREATE TRIGGER IF NOT EXISTS valid_with_metainfo_trigger AFTER UPDATE OF valid ON metainfo" +
                " WHEN NEW.valid=0" +
                " BEGIN" +
                " UPDATE thumbnail SET valid = 0 WHERE docId=old.docId;" +
                " END;";
        DmpLog.info(TAG, "createThumbnailTableTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    /**
     * Both vector tables hold one embedding per (id, field) pair and are rebuilt empty. The four
     * triggers sit on chunkinfo, so chunkinfo must exist; since dropping chunkinfo also drops
     * them, this must run after createChunkInfoTable.
     */
    public void createChunkVectorTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ChunkVectorColumns.TABLE_NAME);
        String chunkVectorSql = "CREATE TABLE " + ChunkVectorColumns.TABLE_NAME + "("
                + ChunkVectorColumns.COLUMN_CHUNK_ID + " INTEGER NOT NULL,"
                + ChunkVectorColumns.COLUMN_FIELD + " INTEGER NOT NULL,"
                + ChunkVectorColumns.COLUMN_SPARSE_WEIGHT + " BLOB,"
                + ChunkVectorColumns.COLUMN_EMBEDDING + " BLOB NOT NULL,"
                + " PRIMARY KEY(" +
                ChunkVectorColumns.COLUMN_CHUNK_ID + ", " +
                ChunkVectorColumns.COLUMN_FIELD +
                "));";
        db.execSQL(chunkVectorSql);

        db.execSQL("DROP TABLE IF EXISTS " + DocVectorColumns.TABLE_NAME);
        String docVectorSql = "CREATE TABLE " + DocVectorColumns.TABLE_NAME + "("
                + DocVectorColumns.COLUMN_DOC_ID + " INTEGER NOT NULL,"
                + DocVectorColumns.COLUMN_FIELD + " INTEGER NOT NULL,"
                + DocVectorColumns.COLUMN_SPARSE_WEIGHT + " BLOB,"
                + DocVectorColumns.COLUMN_EMBEDDING + " BLOB NOT NULL,"
                + " PRIMARY KEY(" +
                DocVectorColumns.COLUMN_DOC_ID + ", " +
                DocVectorColumns.COLUMN_FIELD +
                "));";
        db.execSQL(docVectorSql);

        // Shared tail for both update triggers. With ChunkInfoColumns.VALID equal to 1, the clause
        // reads "WHEN NEW.valid=1", so only writes of 1 to chunkinfo.valid fire them.
        String tailSql = "AFTER UPDATE OF " + ChunkInfoColumns.COLUMN_VALID +
                " ON " + ChunkInfoColumns.TABLE_NAME +
                " FOR EACH ROW" +
                " WHEN NEW." + ChunkInfoColumns.COLUMN_VALID + "=" + ChunkInfoColumns.VALID +
                " ";
        // Deleting a chunkinfo row, or writing 1 to its valid, removes that chunk's rows from
        // chunkvector.
        String deleteSql = "BEGIN DELETE FROM " + ChunkVectorColumns.TABLE_NAME +
                " WHERE " + ChunkVectorColumns.TABLE_NAME + "." + ChunkVectorColumns.COLUMN_CHUNK_ID + "=" +
                "OLD." + ChunkInfoColumns.COLUMN_CHUNK_ID + ";" +
                " END";
        String deleteTrigger = "CREATE TRIGGER IF NOT EXISTS chunkvector_delete_trigger " +
                "AFTER DELETE " +
                "ON " + ChunkInfoColumns.TABLE_NAME +
                " FOR EACH ROW " + deleteSql;
        String updateTrigger = "CREATE TRIGGER IF NOT EXISTS chunkvector_valid_trigger " +
                tailSql + deleteSql;
        db.execSQL(deleteTrigger);
        db.execSQL(updateTrigger);

        // deleteSql is reused for document vectors. Deleting or flagging any single chunk of a
        // document removes every docvector row for that docID, not just that chunk's share.
        deleteSql = "BEGIN DELETE FROM " + DocVectorColumns.TABLE_NAME +
                " WHERE " + DocVectorColumns.TABLE_NAME + "." + DocVectorColumns.COLUMN_DOC_ID + "=" +
                "OLD." + ChunkInfoColumns.COLUMN_DOC_ID + ";" +
                " END";
        deleteTrigger = "CREATE TRIGGER IF NOT EXISTS docvector_delete_trigger " +
                "AFTER DELETE " +
                "ON " + ChunkInfoColumns.TABLE_NAME +
                " FOR EACH ROW " + deleteSql;
        updateTrigger = "CREATE TRIGGER IF NOT EXISTS docvector_valid_trigger " +
                tailSql + deleteSql;
        db.execSQL(deleteTrigger);
        db.execSQL(updateTrigger);
    }

    /**
     * The table has no primary key; checkIndexConfig reads the md5 of whichever row its query
     * returns first.
     */
    public void createVersionTable(final SQLiteDatabase db) {
        String sql = "CREATE TABLE " + VersionColumns.TABLE_NAME + "(" +
                VersionColumns.COLUMN_VERSION_NAME + " TEXT," +
                VersionColumns.COLUMN_VERSION_CODE + " INTEGER," +
                VersionColumns.COLUMN_MD5 + " TEXT," +
                VersionColumns.COLUMN_TIMESTAMP + " INTEGER" +
                ");";
        DmpLog.info(TAG, "createVersion, sql:" + sql);
        // Dropped just before creation, so any existing version row is discarded; createAllTables
        // writes a new one at the end.
        db.execSQL("DROP TABLE IF EXISTS " + VersionColumns.TABLE_NAME);
        db.execSQL(sql);
    }

    public final void executePragma(SQLiteDatabase db, String pragma, String value) {
        try {
            String sql = value != null ? "PRAGMA " + pragma + " = " + value : "PRAGMA " + pragma;
            try (Cursor cursor = db.rawQuery(sql, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "Failed to execute PRAGMA " + pragma + ": " + e.getMessage());
        }
    }

    /**
     * Returns the extra asset columns as one fragment with a leading ", " per column, ready to
     * append after the fixed columns. For example, fields label and width give ", label <type>,
     * width <type>", each type mapped by InnerTypeConfig. A missing config or field list gives the
     * empty string, which createAssetTable handles.
     */
    public final String buildAssetColumns() {
        StringBuilder builder = new StringBuilder();
        AssetConfig config = ConfigManager.getInstance().getAssetConfig(resourceId);
        if (config == null) {
            DmpLog.debug(TAG, "no asset config for this resource:" + resourceId);
            return "";
        }
        List<StoreFieldConfig> assetStoreConfigList = config.getAssetStoreConfig();
        if (assetStoreConfigList == null) {
            DmpLog.debug(TAG, "no asset config for this resource:" + resourceId);
            return "";
        }
        for (StoreFieldConfig fieldConfig : assetStoreConfigList) {
            builder.append(", ");
            builder.append(fieldConfig.getFieldName());
            builder.append(" ");
            builder.append(InnerTypeConfig.getSQLiteType(fieldConfig.getFieldType()));
        }
        return builder.toString();
    }

    /**
     * Same shape as buildAssetColumns, built from the chunk-on fields of the chunk config. It is
     * empty when there is no chunk config or list, and createChunkInfoTable then adds only the
     * separating comma.
     */
    public final String buildChunkColumns() {
        StringBuilder builder = new StringBuilder();
        ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resourceId);
        if (chunkConfig == null) {
            DmpLog.debug(TAG, "no chunk config for this resource:" + resourceId);
            return "";
        }
        List<ChunkOnFieldConfig> chunkOnConfigList = chunkConfig.getChunkOnConfigs();
        if (chunkOnConfigList == null) {
            DmpLog.debug(TAG, "no chunk config for this resource:" + resourceId);
            return "";
        }
        for (ChunkOnFieldConfig onFieldConfig : chunkOnConfigList) {
            builder.append(", ");
            builder.append(onFieldConfig.getFieldName());
            builder.append(" ");
            builder.append(InnerTypeConfig.getSQLiteType(onFieldConfig.getFieldType()));
        }
        return builder.toString();
    }

    /**
     * Adds one metainfo column per store field whose name type is 3, suffixed "Com"; a field title
     * gives ", titleCom <type>". Fields of other name types get no column. Requires an index
     * config with a non-null field list for resourceId.
     */
    public final String buildCompColumns() {
        StringBuilder builder = new StringBuilder();
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resourceId);
        List<StoreFieldConfig> fieldConfigList = config.getStoreFieldConfigs();
        for (StoreFieldConfig fieldConfig : fieldConfigList) {
            if (fieldConfig.getFieldNameType() != 3) {
               continue;
            }
            builder.append(", ");
            builder.append(fieldConfig.getFieldName());
            builder.append("Com");
            builder.append(" ");
            builder.append(InnerTypeConfig.getSQLiteType(fieldConfig.getFieldType()));
        }
        return builder.toString();
    }

    /**
     * Every open goes through this method. It prunes stale weak references, resolves the key on
     * first use, then lets SQLCipher open or reuse the connection with that key, which runs the
     * create, upgrade or downgrade callback and onOpen when it actually opens. Any exception,
     * including a failed key lookup, makes it log the path and whether the file exists, delete the
     * database file and rethrow, so the next open starts a new, empty database.
     */
    public final SQLiteDatabase openDatabase(boolean writable) {
        try {
            DatabasePwdHelper.getInstance();
            releaseStaleConnections();
            String dbName = resolveDbName(resourceId);
            // The key is fetched once per helper until a lookup succeeds; later opens reuse password.
            if (keyInitialized.compareAndSet(false, true)) {
                try {
                    password = DatabasesConvertUtils.getDatabaseKey(resourceId, dbName);
                } catch (RuntimeException keyError) {
                    // Clearing the flag lets a later call try the lookup again instead of opening
                    // with a null password.
                    keyInitialized.set(false);
                    throw keyError;
                }
            }
            SQLiteDatabase db = writable ? super.getWritableDatabase(password) : super.getReadableDatabase(password);
            // Registered only after a successful open, so closeSafely never tracks a connection
            // that failed to open.
            registerConnection(db);
            return db;
        } catch (Exception e) {
            // getDatabaseName returns the name given to the constructor; getDatabasePath resolves
            // it inside the app's database directory for the log line.
            String path = super.getDatabaseName();
            File file = ContextUtils.getContext().getDatabasePath(path);
            DmpLog.error(TAG, "databases path = " + file.getPath() + ", exist = " + file.exists());
            ContextUtils.getContext().deleteDatabase(super.getDatabaseName());
            throw e;
        }
    }

    /**
     * Retrieves the names of the "Com" fields of this resource that need a database index.
     * @return  Field name list.
     */
    public final List<String> indexedFieldNames() {
        List<String> results = new ArrayList<>();
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resourceId);
        List<StoreFieldConfig> fieldConfigList = config.getStoreFieldConfigs();
        for (StoreFieldConfig fieldConfig : fieldConfigList) {
            // Uses the same type-3 test as buildCompColumns, so each returned name has a matching
            // "Com" column in metainfo; isDbIndex narrows the list to the fields that get an
            // index.
            if (fieldConfig.getFieldNameType() != 3
                    || !fieldConfig.isDbIndex()) {
                continue;
            }
            results.add(fieldConfig.getFieldName());
        }
        return results;
    }

    /**
     * Retrieves the last modified column name of the given resource.
     * @param resource  Resource name.
     * @return Corresponding last modified column name, or null if there is none.
     */
    public final String getLastModifiedColumn(String resource) {
        // Matching is exact and case-sensitive. The returned names are "Com" columns, so the index
        // createMetaInfoTable builds from them requires lastModified or update_time to be a type-3
        // store field of that resource.
        if ("file".equals(resource)) {
            return "lastModifiedCom";
        }
        if ("com.coloros.note#note".equals(resource) || "com.oneplus.note#note".equals(resource)) {
            return "update_timeCom";
        }
        return null;
    }

    /**
     * Synchronized on the helper, the same monitor closeSafely holds, so an open cannot interleave
     * with a close.
     */
    public synchronized SQLiteDatabase openReadable() {
        return openDatabase(false);
    }

    public synchronized SQLiteDatabase openWritable() {
        return openDatabase(true);
    }

    /**
     * Alias of openWritable; getReadableDb below is the matching alias of openReadable.
     */
    public SQLiteDatabase getDatabase() {
        return openWritable();
    }

    public SQLiteDatabase getReadableDb() {
        return openReadable();
    }

    /**
     * In-place step from major 2 to 3 with unchanged low bits. It adds metainfo.lastModified, then
     * the trigger that keeps it current. createMetaInfoTrigger uses plain CREATE TRIGGER, so this
     * step throws if that trigger already exists.
     */
    public final void upgradeFrom2(final SQLiteDatabase db) {
        String upgradeSql = "ALTER TABLE " + MetaInfoColumns.TABLE_NAME
                + " ADD COLUMN " + MetaInfoColumns.COLUMN_LAST_MODIFIED + " INTEGER";
        DmpLog.info(TAG, "handleMajorUpgradeFrom2, sql:" + upgradeSql);
        db.execSQL(upgradeSql);
        createMetaInfoTrigger(db);
    }

    /**
     * Adds the dataRecord table and its metainfo trigger. Errors are logged and swallowed, so
     * upgradeStepwise still runs the later steps and commits.
     */
    public void upgradeMajor7To8(final SQLiteDatabase db) {
        DmpLog.debug(TAG, "handleMajor7To8");

        try {
            createDataRecordTable(db);
        } catch (Exception e) {
            DmpLog.error(TAG, "handleMajor7To8, fail:" + e.getMessage());
        }
    }

    /**
     * Adds extract_text_invlist; like the 7-to-8 step, a failure is only logged.
     */
    public void upgradeMajor8To9(final SQLiteDatabase db) {
        try {
            DmpLog.info(TAG, "handleMajor8To9");
            createExtractTextTable(db);
        } catch (Exception e) {
            DmpLog.error(TAG, "handleMajor8To9, fail:" + e.getMessage());
        }
    }

    /**
     * Each helper catches its own error, so a textReviewResult column that already exists in one
     * table is logged while the other table still gets its column.
     */
    public void upgradeMajor9To10(final SQLiteDatabase db) {
        DmpLog.info(TAG, "handleMajor9To10 add textReviewed column");
        addTextReviewToMetainfo(db);
        addTextReviewToChunkInfo(db);
    }

    /**
     * Adds sparseweight BLOB columns to both vector tables for a database moving from below major
     * 6 to major 6. Both ALTERs share one try, so if the chunkvector ALTER fails the docvector one
     * is skipped.
     */
    public void upgradeToVersion6(final SQLiteDatabase db) {
        try {
            String upgradeChunkSql = "ALTER TABLE " + ChunkVectorColumns.TABLE_NAME
                    + " ADD COLUMN " + ChunkVectorColumns.COLUMN_SPARSE_WEIGHT + " BLOB";
            db.execSQL(upgradeChunkSql);
            String upgradeDocSql = "ALTER TABLE " + DocVectorColumns.TABLE_NAME
                + " ADD COLUMN " + DocVectorColumns.COLUMN_SPARSE_WEIGHT + " BLOB";
            DmpLog.info(TAG, "handleMajorUpgradeTo6, sql:" + upgradeDocSql);
            db.execSQL(upgradeDocSql);
        } catch (Exception e) {
            DmpLog.error(TAG, "handleMajorTo6, fail:" + e.getMessage());
        }
    }

    /**
     * Returns false only when the range cannot be stepped: fromVersion not below toVersion,
     * fromVersion under 7, or toVersion over 10; onUpgrade then tries its other paths. Otherwise
     * it runs each step from fromVersion + 1 to toVersion in one transaction and returns true even
     * if a step threw, in which case the exception is logged and the transaction rolls back.
     * Example: 8 to 10 runs applyMajor9 then applyMajor10.
     */
    public boolean upgradeStepwise(SQLiteDatabase db, int fromVersion, int toVersion) {
        if (fromVersion >= toVersion || fromVersion < 7 || toVersion > 10) {
            return false;
        }
        DmpLog.info(TAG, "execute update from " + fromVersion + " to " + toVersion);
        db.beginTransactionNonExclusive();
        try {
            // Given the bounds checked above, v runs only over 8, 9 and 10, the keys
            // upgradeActions holds.
            for (int v = fromVersion + 1; v <= toVersion; v++) {
                Consumer<SQLiteDatabase> action = upgradeActions.get(v);
                if (action != null) {
                    action.accept(db);
                } else {
                    DmpLog.report(TAG, "handleUpgrade while " + v + " found no change to execute");
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DmpLog.error(TAG, "handleUpgrade, fail:" + e.getMessage());
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * A connection already present under its hashCode key is not registered twice, so repeated
     * opens that return the same object add a single entry. The weak reference is bound to
     * staleQueue, so once it is collected it shows up in releaseStaleConnections.
     */
    public final void registerConnection(SQLiteDatabase db) {
        String key = String.valueOf(db.hashCode());
        if (!openConnections.containsKey(key)) {
            WeakReference<SQLiteDatabase> weakRef = new WeakReference<>(db, staleQueue);
            openConnections.put(key, weakRef);
        }
    }

    /**
     * Adds the chunkinfo column on the writable connection outside any upgrade; a second call only
     * logs SQLite's duplicate-column error.
     */
    public void addChunkInfoTextReview() {
        addTextReviewToChunkInfo(openWritable());
    }

    /**
     * The column default is ResourceFilter's priority for this resource with false, while
     * metainfo's counterpart passes true. Existing rows read that default, since SQLite fills an
     * added column with its DEFAULT.
     */
    public void addTextReviewToChunkInfo(final SQLiteDatabase db) {
        try {
            String addTextReviewSql = "ALTER TABLE " + ChunkInfoColumns.TABLE_NAME
                    + " ADD COLUMN "+ChunkInfoColumns.TEXT_REVIEW_RESULT
                    + " INTEGER DEFAULT " + ResourceFilter.INSTANCE.getPriority(resourceName, false);
            db.execSQL(addTextReviewSql);
            DmpLog.info(TAG, "addTextReview2ChunkInfo");
        } catch (Exception e) {
            DmpLog.error(TAG, "addTextReview2ChunkInfo fail:" + e.getMessage());
        }
    }

    public void addTextReviewToMetainfo(final SQLiteDatabase db) {
        try {
            String addTextReviewSql = "ALTER TABLE " + MetaInfoColumns.TABLE_NAME
                    + " ADD COLUMN "+MetaInfoColumns.TEXT_REVIEW_RESULT
                    + " INTEGER DEFAULT " + ResourceFilter.INSTANCE.getPriority(resourceName, true);
            db.execSQL(addTextReviewSql);
            DmpLog.info(TAG, "addTextReview2Metainfo");
        } catch (Exception e) {
            DmpLog.error(TAG, "addTextReview2Metainfo fail:" + e.getMessage());
        }
    }

    /**
     * Sizes the memory map from the main file plus its -wal file. It returns 0 when both are
     * missing or empty or their sum is under 10 MiB, and otherwise 1.2 times the sum, capped at 20
     * MiB. Example: 12 MiB + 3 MiB = 15728640 bytes, times 1.2 gives 18874368 (18 MiB); 20 MiB of
     * files would give 24 MiB, capped to 20971520. Any exception yields 0, which onOpen treats as
     * skip.
     */
    public final long computeMmapSize(SQLiteDatabase db) {
        try {
            String dbPath = db.getPath();
            File dbFile = new File(dbPath);
            long dbSize = dbFile.exists() ? dbFile.length() : 0;

            File walFile = new File(dbPath + "-wal");
            long walSize = walFile.exists() ? walFile.length() : 0;

            long totalSize = dbSize + walSize;

            if (totalSize == 0) {
                DmpLog.debug(TAG, "Database file not found or empty, skip mmap_size");
                return 0;
            }

            // databases below 10MB are not memory mapped
            if (totalSize < 10485760L) {
                DmpLog.debug(TAG, "Database size " + (totalSize / (1024 * 1024)) +
                        "MB < threshold 10MB, skip mmap_size");
                return 0;
            }

            // 1.2 times the file sizes, at most 20MB
            long calculatedSize = (long) (totalSize * 1.2);
            long finalMmapSize = Math.min(calculatedSize, 20971520L);

            DmpLog.debug(TAG, "Database size: " + (dbSize / (1024 * 1024)) +
                    "MB, WAL size: " + (walSize / (1024 * 1024)) +
                    "MB, Calculated mmap_size: " + (finalMmapSize / (1024 * 1024)) + "MB");
            return finalMmapSize;
        } catch (Exception e) {
            DmpLog.reportWithThrowable(TAG, "Failed to calculate mmap_size, skip it", e);
            return 0;
        }
    }

    /**
     * Compares the md5 stored in the version table with the current index config's md5. dbMd5
     * starts as the config value, so an empty version table counts as a match, and
     * TextUtils.equals treats two nulls as equal. On a mismatch it only logs an error and leaves
     * the schema as it is.
     */
    public final void checkIndexConfig(SQLiteDatabase db) {
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
        String configMd5 = indexConfig.getMd5();
        String dbMd5 = configMd5;
        try (Cursor cursor = db.query(VersionColumns.TABLE_NAME,
                new String[]{VersionColumns.COLUMN_MD5},
                null, null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                dbMd5 = cursor.getString(0);
            }
        }

        if (TextUtils.equals(configMd5, dbMd5)) {
            return;
        }
        String ln = "re-create db, resource:" + indexConfig.getResource() + ", configMd5:"
                + configMd5 + ", dbMd5:" + dbMd5;
        DmpLog.error(TAG, "checkIndexConfig " + ln);
    }

    /**
     * Drains staleQueue. For each cleared reference it scans the whole map and removes that
     * reference plus any other entry whose target is already gone, so the cost is the number of
     * polled references times the map size. Entries whose connections are still reachable are
     * kept.
     */
    public final void releaseStaleConnections() {
        WeakReference<?> ref;
        while ((ref = (WeakReference<?>) staleQueue.poll()) != null) {
            Iterator<Map.Entry<String, WeakReference<SQLiteDatabase>>> it = openConnections.entrySet().iterator();
            while (it.hasNext()) {
                WeakReference<SQLiteDatabase> entry = it.next().getValue();
                if (entry == ref || entry.get() == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 简单检测是否处于事务中，不在事务中时安全关闭
     * @return true with safe to closed,false with not safe to close
     */
    public boolean closeSafely() {
        // Holds the helper monitor throughout, including the 500 ms pause, so openReadable and
        // openWritable wait until it finishes. With nothing tracked it closes the helper.
        // Otherwise it pauses, then closes each tracked open connection and returns false at the
        // first one found inside a transaction, leaving the ones already closed closed and the
        // rest open. Entries stay in the map until the garbage collector clears them; later calls
        // skip closed ones through isOpen.
        synchronized (this) {
            DmpLog.debug(TAG, "resource:" + resourceId + " called closeSafety");
            releaseStaleConnections();
            if (openConnections.isEmpty()) {
                close();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    DmpLog.errorWithThrowable(TAG, "unknow error when pause the thread", e);
                }
                for (Map.Entry<String, WeakReference<SQLiteDatabase>> entry : openConnections.entrySet()) {
                    SQLiteDatabase db = entry.getValue().get();
                    if (db == null || !db.isOpen()) {
                        continue;
                    }
                    if (db.inTransaction()) {
                        DmpLog.debug(TAG, "resource:" + resourceId + " called closeSafety failed,because db in transaction");
                        return false;
                    }
                    db.close();
                }
            }
            DmpLog.debug(TAG, "resource:" + resourceId + " called closeSafety succeeded");
            return true;
        }
    }

    /**
     * Uses the same config guards as buildAssetColumns, so every indexed field is a column just
     * added to asset; each gets an index named asset_<field>_index, for example asset_label_index.
     */
    public final void createAssetIndexes(SQLiteDatabase db) {
        AssetConfig config = ConfigManager.getInstance().getAssetConfig(resourceId);
        if (config == null) {
            DmpLog.debug(TAG, "no asset config for this resource:" + resourceId);
            return;
        }
        List<StoreFieldConfig> assetStoreConfigList = config.getAssetStoreConfig();
        if (assetStoreConfigList == null) {
            DmpLog.debug(TAG, "no asset config for this resource:" + resourceId);
            return;
        }
        for (StoreFieldConfig field : assetStoreConfigList) {
            if (!field.isDbIndex()) {
                continue;
            }
            String indexName = "asset_" + field.getFieldName() + "_index";
            db.execSQL("DROP INDEX IF EXISTS " + indexName);
            db.execSQL("CREATE INDEX " + indexName + " ON " + AssetColumns.TABLE_NAME +
                    "(" + field.getFieldName() + ")");
        }
    }

    /**
     * Deleting any chunkinfo row deletes the asset row with the same assetID, even if other chunks
     * still carry that assetID; a null assetID matches no asset.
     */
    public final void createAssetDeleteTrigger(SQLiteDatabase db) {
        String triggerSql = "CREATE TRIGGER IF NOT EXISTS asset_delete_trigger" +
                " AFTER DELETE" +
                " ON " + ChunkInfoColumns.TABLE_NAME +
                " FOR EACH ROW " +
                " BEGIN" +
                " DELETE FROM " + AssetColumns.TABLE_NAME +
                " WHERE assetID=OLD.assetID;" +
                " END;";
        DmpLog.info(TAG, "createAssetDeleteTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    /**
     * The fixed columns end without a comma, so the config fragment plus a comma, or a lone comma
     * when the fragment is empty, supplies the separator before PRIMARY KEY. With one extra field
     * label the statement ends "...reserved TEXT, label <type>, PRIMARY KEY(assetID));".
     */
    public void createAssetTable(final SQLiteDatabase db) {
        String assetSql = "CREATE TABLE " + AssetColumns.TABLE_NAME + "(" +
                AssetColumns.COLUMN_ASSET_ID + " INTEGER NOT NULL," +
                AssetColumns.COLUMN_VALID + " INTEGER NOT NULL DEFAULT 0," +
                AssetColumns.COLUMN_URI + " TEXT," +
                AssetColumns.COLUMN_SHA256 + " TEXT," +
                AssetColumns.COLUMN_TYPE + " INTEGER," +
                AssetColumns.COLUMN_RESERVED + " TEXT";
        String assetColumns = buildAssetColumns();
        assetColumns = assetColumns.isEmpty() ? "," : assetColumns + ",";
        assetSql += assetColumns;
        assetSql += " PRIMARY KEY(" + AssetColumns.COLUMN_ASSET_ID + "));";
        db.execSQL("DROP TABLE IF EXISTS " + AssetColumns.TABLE_NAME);
        db.execSQL(assetSql);

        db.execSQL("DROP INDEX IF EXISTS asset_valid_index");
        db.execSQL("CREATE INDEX asset_valid_index" + " ON " + AssetColumns.TABLE_NAME +
                "(" + AssetColumns.COLUMN_VALID + ")");
        createAssetIndexes(db);
        // Both triggers sit on chunkinfo, so chunkinfo must exist; createAllTables creates it just
        // before this table.
        createAssetUpdateTrigger(db);
        createAssetDeleteTrigger(db);
    }

    /**
     * Fires on every write to chunkinfo.valid, but the NEW.valid=1 test sits in the WHERE clause,
     * so only a write of 1 sets the matching asset's valid to AssetColumns.VALID.
     */
    public final void createAssetUpdateTrigger(SQLiteDatabase db) {
        String triggerSql = "CREATE TRIGGER IF NOT EXISTS asset_update_trigger" +
                " AFTER UPDATE OF " + ChunkInfoColumns.COLUMN_VALID +
                " ON " + ChunkInfoColumns.TABLE_NAME +
                " FOR EACH ROW " +
                " BEGIN" +
                " UPDATE " + AssetColumns.TABLE_NAME +
                " SET valid=" + AssetColumns.VALID +
                " WHERE assetID=OLD.assetID" +
                " AND NEW.valid=1;" +
                " END;";
        DmpLog.info(TAG, "createAssetUpdateTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    /**
     * brief holds one row per field, keyed by the field number, and brief_value holds BLOB rows
     * keyed by an integer address; both are rebuilt empty.
     */
    public final void createBriefTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + BriefColumns.TABLE_NAME);
        String briefSql = "CREATE TABLE " + BriefColumns.TABLE_NAME + "(" +
                BriefColumns.COLUMN_FIELD + " INTEGER PRIMARY KEY," +
                BriefColumns.COLUMN_TYPE + " INTEGER NOT NULL," +
                BriefColumns.COLUMN_MULTI_SECTION + " INTEGER NOT NULL DEFAULT 0," +
                BriefColumns.COLUMN_SECTION_INDEX + " BLOB NOT NULL," +
                BriefColumns.COLUMN_DOC_IDS + " BLOB NOT NULL," +
                BriefColumns.COLUMN_VALUE_INDEX + " BLOB," +
                BriefColumns.COLUMN_VALUE_SET + " BLOB NOT NULL" + ");";
        db.execSQL(briefSql);
        DmpLog.info(TAG, "createBrief, sql:" + briefSql);

        db.execSQL("DROP TABLE IF EXISTS " + BriefValueColumns.TABLE_NAME);
        String briefBlobSql = "CREATE TABLE " + BriefValueColumns.TABLE_NAME + "(" +
                BriefValueColumns.COLUMN_ADDRESS + " INTEGER PRIMARY KEY," +
                BriefValueColumns.COLUMN_DOC_IDS + " BLOB NOT NULL," +
                BriefValueColumns.COLUMN_VALUE_INDEX + " BLOB," +
                BriefValueColumns.COLUMN_VALUE_SET + " BLOB NOT NULL" + ");";
        db.execSQL(briefBlobSql);
        DmpLog.info(TAG, "createBrief, secondary sql:" + briefBlobSql);
    }

    /**
     * Builds the columns in order: the fixed ones, then the chunk-config fragment or a bare comma,
     * then textReviewResult with this resource's default, then the chunkID key. With no chunk
     * config the statement ends "...termSum INTEGER NOT NULL DEFAULT 0,textReviewResult INTEGER
     * DEFAULT <p>, PRIMARY KEY(chunkID));". Dropping chunkinfo also drops the vector and asset
     * triggers on it, so createAllTables recreates those tables after this one.
     */
    public void createChunkInfoTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + ChunkInfoColumns.TABLE_NAME + "(" +
                ChunkInfoColumns.COLUMN_CHUNK_ID + " INTEGER NOT NULL," +
                ChunkInfoColumns.COLUMN_DOC_ID + " INTEGER NOT NULL," +
                ChunkInfoColumns.COLUMN_ASSET_ID + " INTEGER," +
                ChunkInfoColumns.COLUMN_VALID + " INTEGER NOT NULL DEFAULT 0," +
                ChunkInfoColumns.COLUMN_TERM_SUM + " INTEGER NOT NULL DEFAULT 0";

        String chunkColumns = buildChunkColumns();
        if (chunkColumns.isEmpty()) {
            sql = sql + ",";
        } else {
            sql += chunkColumns;
            sql += ",";
        }
        sql += ChunkInfoColumns.COLUMN_TEXT_REVIEW_RESULT + " INTEGER DEFAULT "
                + ResourceFilter.INSTANCE.getPriority(resourceName, false);
        sql += ", PRIMARY KEY(" + ChunkInfoColumns.COLUMN_CHUNK_ID + ")" + ");";

        db.execSQL("DROP TABLE IF EXISTS " + ChunkInfoColumns.TABLE_NAME);
        db.execSQL(sql);

        db.execSQL("DROP INDEX IF EXISTS chunkinfo_docid_index");
        db.execSQL("CREATE INDEX chunkinfo_docid_index"
                + " ON " + ChunkInfoColumns.TABLE_NAME
                + "(" + ChunkInfoColumns.COLUMN_DOC_ID + ")");

        db.execSQL("DROP INDEX IF EXISTS chunkinfo_valid_index");
        db.execSQL("CREATE INDEX chunkinfo_valid_index"
                + " ON " + ChunkInfoColumns.TABLE_NAME
                + "(" + ChunkInfoColumns.COLUMN_VALID + ")");
        DmpLog.info(TAG, "createChunkInfoTable, sql:" + sql);
        createChunkInfoTrigger(db);
    }

    /**
     * When metainfo.valid is written with 0, every chunkinfo row of that docID gets valid = 1.
     * That write fires chunkinfo's own triggers in turn, deleting chunk and document vectors and
     * flagging assets. The trigger sits on metainfo, so metainfo must exist first.
     */
    public final void createChunkInfoTrigger(SQLiteDatabase db) {
        String triggerSql = "CREATE TRIGGER IF NOT EXISTS chunkinfo_trigger" +
                " AFTER UPDATE OF valid" +
                " ON " + MetaInfoColumns.TABLE_NAME +
                " FOR EACH ROW " +
                " BEGIN" +
                " UPDATE " + ChunkInfoColumns.TABLE_NAME +
                " SET valid=" + ChunkInfoColumns.VALID +
                " WHERE docID=OLD.docID" +
                " AND NEW.valid=0;" +
                " END;";
        DmpLog.info(TAG, "createChunkInfoTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLogger.debug(TAG, "onCreate");
        createAllTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DmpLog.report(TAG, "onDowngrade, " + oldVersion + "->" + newVersion);
        createAllTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        checkIndexConfig(db);

        try {
            long mmapSize = computeMmapSize(db);
            if (mmapSize > 0) {
                executePragma(db, "mmap_size", String.valueOf(mmapSize));
                DmpLog.debug(TAG, "Set mmap_size = " + (mmapSize / (1024 * 1024)) + "MB for resource: " + resourceName);
            } else {
                DmpLog.debug(TAG, "Skip mmap_size for small database, resource: " + resourceName);
            }
            executePragma(db, "synchronous", "NORMAL");
            executePragma(db, "wal_autocheckpoint", String.valueOf(4000));
            executePragma(db, "cache_size", "-20000");
            executePragma(db, "temp_store", "MEMORY");
            executePragma(db, "busy_timeout", String.valueOf(30000));
            executePragma(db, "journal_size_limit", String.valueOf(104857600L));
            executePragma(db, "optimize", null);
        } catch (Exception e) {
            DmpLog.reportWithThrowable(TAG, "Failed to set PRAGMA optimizations", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLogger.debug(TAG, "onUpgrade, " + oldVersion + "->" + newVersion);
        // high 8 bits: major version, low 24 bits: the rest of the version
        int oldMajor = majorOf(oldVersion);
        int oldMid = internalOf(oldVersion);
        int newMajor = majorOf(newVersion);
        int newMid = internalOf(newVersion);
        if (oldMid == newMid && upgradeStepwise(db, oldMajor, newMajor)) {
            return;
        }
        if (2 == oldMajor && 3 == newMajor && oldMid == newMid) {
            upgradeFrom2(db);
        } else if (oldMajor < 6 && newMajor == 6) {
            upgradeToVersion6(db);
        } else {
            createAllTables(db);
        }
    }

    /**
     * Same pattern as createInvListTables, for chunks: chunkinvlist is keyed by (term, field) and
     * chunkinvlist_chunklist by address, and both are rebuilt empty.
     */
    public void createChunkInvListTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ChunkInvListColumns.TABLE_NAME);
        String invListSql = "CREATE TABLE " + ChunkInvListColumns.TABLE_NAME + "(" +
                ChunkInvListColumns.COLUMN_TERM + " TEXT," +
                ChunkInvListColumns.COLUMN_FIELD + " INTEGER," +
                ChunkInvListColumns.COLUMN_CHUNK_FEQ + " INTEGER NOT NULL," +
                ChunkInvListColumns.COLUMN_SECTION_INDEX + " BLOB NOT NULL," +
                ChunkInvListColumns.COLUMN_CHUNK_LIST + " BLOB NOT NULL," +
                " PRIMARY KEY(" +
                ChunkInvListColumns.COLUMN_TERM + ", " +
                ChunkInvListColumns.COLUMN_FIELD +
                "));";
        db.execSQL(invListSql);
        DmpLog.info(TAG, "createChunkInvListTable, sql:" + invListSql);

        db.execSQL("DROP TABLE IF EXISTS " + ChunkInvListChunkListColumns.TABLE_NAME);
        String invListChunkSql = "CREATE TABLE " + ChunkInvListChunkListColumns.TABLE_NAME + "(" +
                ChunkInvListChunkListColumns.COLUMN_ADDRESS + " INTEGER PRIMARY KEY," +
                ChunkInvListChunkListColumns.COLUMN_CHUNK_LIST + " BLOB NOT NULL" + ");";
        db.execSQL(invListChunkSql);
        DmpLog.info(TAG, "createChunkInvListTable, secondary sql:" + invListChunkSql);
    }

    /**
     * Holds one row per docID and is rebuilt empty. It is called by createAllTables and by the
     * 7-to-8 step, and in both cases its trigger's table, metainfo, must already exist.
     */
    public void createDataRecordTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DataRecordColumns.TABLE_NAME);
        String dataRecordSql = "CREATE TABLE " + DataRecordColumns.TABLE_NAME + "(" +
                DataRecordColumns.COLUMN_DOC_ID + " INTEGER NOT NULL," +
                DataRecordColumns.COLUMN_DELETE_FLAG + " INTEGER NOT NULL DEFAULT 0," +
                DataRecordColumns.COLUMN_CONTENT + " TEXT NOT NULL," +
                " PRIMARY KEY(" +
                DataRecordColumns.COLUMN_DOC_ID + ")" +
                ");";
        db.execSQL(dataRecordSql);
        db.execSQL("DROP INDEX IF EXISTS dataRecord_docid_index");
        db.execSQL("CREATE INDEX dataRecord_docid_index"
                + " ON " + DataRecordColumns.TABLE_NAME
                + "(" + DataRecordColumns.COLUMN_DOC_ID + ")");

        DmpLog.info(TAG, "createDataRecordTable, sql:" + dataRecordSql);
        createDataRecordTrigger(db);
    }

    /**
     * Deletes the docID's dataRecord row whenever metainfo.valid is written with 0.
     */
    public final void createDataRecordTrigger(SQLiteDatabase db) {
        String triggerSql = "CREATE TRIGGER IF NOT EXISTS dataRecord_trigger" +
                " AFTER UPDATE OF valid" +
                " ON " + MetaInfoColumns.TABLE_NAME +
                " FOR EACH ROW" +
                " WHEN NEW.valid=0" +
                " BEGIN" +
                " DELETE FROM " + DataRecordColumns.TABLE_NAME +
                " WHERE docID=OLD.docID" +
                ";" +
                " END;";
        DmpLog.info(TAG, "createDataRecordTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    /**
     * Drops all tables and creates them again.
     */
    public void recreateTables() {
        // openWritable may first create or upgrade the database by itself; the rebuild then runs
        // on that connection in one transaction through createAllTables.
        SQLiteDatabase db = openWritable();
        createAllTables(db);
    }

    /**
     * Rows are keyed by id and hold a required count and a BLOB of doc IDs; the table is rebuilt
     * empty.
     */
    public final void createDeletedMetaInfoTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DeletedMetaInfoColumns.TABLE_NAME);
        String deletedMetaInfoSql = "CREATE TABLE " + DeletedMetaInfoColumns.TABLE_NAME + "(" +
                DeletedMetaInfoColumns.COLUMN_ID + " INTEGER PRIMARY KEY," +
                DeletedMetaInfoColumns.COLUMN_NUM + " INTEGER NOT NULL," +
                DeletedMetaInfoColumns.COLUMN_DOC_IDS + " BLOB NOT NULL" +
                ");";
        db.execSQL(deletedMetaInfoSql);
        DmpLog.info(TAG, "createDeletedMetaInfo, sql:" + deletedMetaInfoSql);
    }

    /**
     * One row per (textType, extractText) pair, with push counters starting at 0 and an index on
     * the frozen flag. Dropping first means a repeated 8-to-9 step leaves an empty table instead
     * of failing.
     */
    public void createExtractTextTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ExtractTextInvListColumns.TABLE_NAME);
        String sql = "CREATE TABLE " + ExtractTextInvListColumns.TABLE_NAME + "("
                + ExtractTextInvListColumns.COLUMN_TEXT_TYPE + " INTEGER,"
                + ExtractTextInvListColumns.COLUMN_EXTRACT_TEXT + " TEXT,"
                + ExtractTextInvListColumns.COLUMN_DOC_LIST + " BLOB NOT NULL,"
                + ExtractTextInvListColumns.COLUMN_TEXT_EMBEDDING + " BLOB,"
                + ExtractTextInvListColumns.COLUMN_SPARSE_WEIGHT + " BLOB,"
                + ExtractTextInvListColumns.COLUMN_LAST_MODIFIED + " INTEGER DEFAULT 0,"
                + ExtractTextInvListColumns.COLUMN_FROZEN + " INTEGER NOT NULL DEFAULT 0,"
                + ExtractTextInvListColumns.COLUMN_PUSH_COUNT + " INTEGER NOT NULL DEFAULT 0,"
                + ExtractTextInvListColumns.COLUMN_VALID_PUSH + " INTEGER NOT NULL DEFAULT 0,"
                + ExtractTextInvListColumns.COLUMN_INVALID_PUSH + " INTEGER NOT NULL DEFAULT 0,"
                + ExtractTextInvListColumns.COLUMN_LAST_PUSH_EVENT + " INTEGER,"
                + ExtractTextInvListColumns.COLUMN_LAST_PUSH_TIME + " INTEGER DEFAULT 0,"
                + " PRIMARY KEY("
                + ExtractTextInvListColumns.COLUMN_TEXT_TYPE + ", "
                + ExtractTextInvListColumns.COLUMN_EXTRACT_TEXT
                + "));";
        db.execSQL(sql);
        db.execSQL("DROP INDEX IF EXISTS extract_text_invlist_frozen_index");
        db.execSQL("CREATE INDEX extract_text_invlist_frozen_index"
                + " ON " + ExtractTextInvListColumns.TABLE_NAME
                + "(" + ExtractTextInvListColumns.COLUMN_FROZEN + ")");
    }

    /**
     * invlist is keyed by (term, field) and invlist_doclist by integer address; both start empty.
     */
    public final void createInvListTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + InvListColumns.TABLE_NAME);
        String invListSql = "CREATE TABLE " + InvListColumns.TABLE_NAME + "(" +
                InvListColumns.COLUMN_TERM + " TEXT," +
                InvListColumns.COLUMN_FIELD + " INTEGER," +
                InvListColumns.COLUMN_DOC_FEQ + " INTEGER NOT NULL," +
                InvListColumns.COLUMN_MULTI_SECTION + " INTEGER NOT NULL DEFAULT 0," +
                InvListColumns.COLUMN_SECTION_INDEX + " BLOB NOT NULL," +
                InvListColumns.COLUMN_DOC_LIST + " BLOB NOT NULL," +
                " PRIMARY KEY(" +
                InvListColumns.COLUMN_TERM + ", " +
                InvListColumns.COLUMN_FIELD +
                "));";
        db.execSQL(invListSql);
        DmpLog.info(TAG, "createInvListTable, sql:" + invListSql);

        db.execSQL("DROP TABLE IF EXISTS " + InvListDocListColumns.TABLE_NAME);
        String invListDocSql = "CREATE TABLE " + InvListDocListColumns.TABLE_NAME + "(" +
                InvListDocListColumns.COLUMN_ADDRESS + " INTEGER PRIMARY KEY," +
                InvListDocListColumns.COLUMN_DOC_LIST + " BLOB NOT NULL" + ");";
        db.execSQL(invListDocSql);
        DmpLog.info(TAG, "createInvListTable, secondary sql:" + invListDocSql);
    }

    /**
     * Columns come in order: the fixed ones, with the identification type taken from the index
     * config, then the "Com" columns from buildCompColumns, then textReviewResult with this
     * resource's default. The index config must have an identification config.
     */
    public final void createMetaInfoTable(SQLiteDatabase db) {
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resourceId);

        String sql = "CREATE TABLE " + MetaInfoColumns.TABLE_NAME + "(" +
                MetaInfoColumns.COLUMN_DOC_ID + " INTEGER PRIMARY KEY," +
                MetaInfoColumns.COLUMN_VALID + " INTEGER NOT NULL DEFAULT 0," +
                MetaInfoColumns.COLUMN_IDENTIFICATION + " "
                    + InnerTypeConfig.getSQLiteType(config.getIdentificationConfig().getFieldType()) + ", " +
                MetaInfoColumns.COLUMN_CHECKSUM + " INTEGER NOT NULL," +
                MetaInfoColumns.COLUMN_LAST_MODIFIED + " INTEGER," +
                MetaInfoColumns.COLUMN_HIGHLIGHT_TYPE + " INTEGER NOT NULL," +
                MetaInfoColumns.COLUMN_HIGHLIGHT + " TEXT";
        String compColumnSql = buildCompColumns();
        if (!compColumnSql.isEmpty()) {
            sql += compColumnSql;
        }
        sql += "," + MetaInfoColumns.COLUMN_TEXT_REVIEW_RESULT + " INTEGER DEFAULT "
                + ResourceFilter.INSTANCE.getPriority(resourceName, true);
        sql += ");";
        db.execSQL("DROP TABLE IF EXISTS " + MetaInfoColumns.TABLE_NAME);
        db.execSQL(sql);

        DmpLog.info(TAG, "createMetaInfo, sql:" + sql);

        db.execSQL("DROP INDEX IF EXISTS metainfo_valid_index");
        db.execSQL("CREATE INDEX metainfo_valid_index" + " ON " + MetaInfoColumns.TABLE_NAME +
                "(" + MetaInfoColumns.COLUMN_VALID + ")");

        db.execSQL("DROP INDEX IF EXISTS metainfo_identification_index");
        db.execSQL("CREATE INDEX metainfo_identification_index" + " ON " + MetaInfoColumns.TABLE_NAME +
                "(" + MetaInfoColumns.COLUMN_IDENTIFICATION + ")");

        // These indexes need no DROP first because dropping metainfo above removed its old
        // indexes; a field title yields index title_index on titleCom.
        List<String> fields = indexedFieldNames();
        for (String field : fields) {
            db.execSQL("CREATE INDEX " + field + "_index ON " + MetaInfoColumns.TABLE_NAME + "(" + field + "Com)");
        }
        // Only the resources listed in getLastModifiedColumn get this index; for any other
        // resource the name is null and the index is skipped.
        String lastModifiedColName = getLastModifiedColumn(config.getResource());
        if (lastModifiedColName != null) {
            db.execSQL("DROP INDEX IF EXISTS metainfo_last_modify_com_index");
            db.execSQL("CREATE INDEX metainfo_last_modify_com_index ON " + MetaInfoColumns.TABLE_NAME
                    + "(" + lastModifiedColName + ")");
        }

        // Plain CREATE TRIGGER succeeds here because the table drop above removed the previous
        // trigger of that name.
        createMetaInfoTrigger(db);
    }

    public final void createMetaInfoTrigger(SQLiteDatabase db) {
        // Any write to metainfo.valid stamps lastModified with the current Unix time in seconds.
        // The trigger's own UPDATE does not set valid, so it does not fire itself again.
        String triggerSql = "CREATE TRIGGER " + MetaInfoColumns.TRIGGER +
                " AFTER UPDATE OF valid ON " + MetaInfoColumns.TABLE_NAME +
                " BEGIN" +
                " UPDATE " + MetaInfoColumns.TABLE_NAME +
                " SET lastModified=(strftime('%s','now'))" +
                " WHERE docID=old.docID;" +
                " END;";
        DmpLog.info(TAG, "createMetaInfoTrigger:" + triggerSql);
        db.execSQL(triggerSql);
    }

    /**
     * A key/value store keyed by vKey with a required category; it is rebuilt empty, so stored
     * preferences do not survive createAllTables.
     */
    public void createPrefsTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + PrefsColumns.TABLE_NAME);
        String prefsSql = "CREATE TABLE " + PrefsColumns.TABLE_NAME + "(" +
                PrefsColumns.COLUMN_KEY + " TEXT PRIMARY KEY," +
                PrefsColumns.COLUMN_VALUE + " TEXT," +
                PrefsColumns.COLUMN_CATEGORY + " TEXT NOT NULL" +
                ");";
        db.execSQL(prefsSql);
        DmpLog.info(TAG, "createPrefsTable:" + prefsSql);
    }

    /** Table and column names of the resource database, as the table adapters read and write them. */
    public interface MetaInfoColumns {
        String TABLE_NAME = "metainfo";
        String TRIGGER = "metainfo_last_modified_trigger";
        String COLUMN_DOC_ID = "docID";
        String COLUMN_VALID = "valid";
        String COLUMN_IDENTIFICATION = "identification";
        String COLUMN_CHECKSUM = "checksum";
        String COLUMN_LAST_MODIFIED = "lastModified";
        String COLUMN_HIGHLIGHT_TYPE = "highlightType";
        String COLUMN_HIGHLIGHT = "highlight";
        String COLUMN_TEXT_REVIEW_RESULT = "textReviewResult";
        /**
         * Alias of COLUMN_TEXT_REVIEW_RESULT; ChunkInfoColumns defines the same pair for
         * chunkinfo.
         */
        String TEXT_REVIEW_RESULT = COLUMN_TEXT_REVIEW_RESULT;
    }

    public interface InvListColumns {
        String TABLE_NAME = "invlist";
        String COLUMN_TERM = "term";
        String COLUMN_FIELD = "field";
        String COLUMN_DOC_FEQ = "docFreq";
        String COLUMN_MULTI_SECTION = "multiSection";
        String COLUMN_SECTION_INDEX = "sectionIndex";
        String COLUMN_DOC_LIST = "docList";
    }

    public interface InvListDocListColumns {
        String TABLE_NAME = "invlist_doclist";
        String COLUMN_ADDRESS = "address";
        String COLUMN_DOC_LIST = "docList";
    }

    public interface BriefColumns {
        String TABLE_NAME = "brief";
        String COLUMN_FIELD = "field";
        String COLUMN_TYPE = "type";
        String COLUMN_MULTI_SECTION = "multiSection";
        String COLUMN_SECTION_INDEX = "sectionIndex";
        String COLUMN_DOC_IDS = "docIDs";
        String COLUMN_VALUE_INDEX = "valueIndexes";
        String COLUMN_VALUE_SET = "valueSet";
    }

    public interface BriefValueColumns {
        String TABLE_NAME = "brief_value";
        String COLUMN_ADDRESS = "address";
        String COLUMN_DOC_IDS = "docIDs";
        String COLUMN_VALUE_INDEX = "valueIndexes";
        String COLUMN_VALUE_SET = "valueSet";
    }

    public interface DeletedMetaInfoColumns {
        String TABLE_NAME = "metainfo_deleted";
        String COLUMN_ID = "id";
        String COLUMN_NUM = "number";
        String COLUMN_DOC_IDS = "docIDs";
    }

    public interface PrefsColumns {
        String TABLE_NAME = "prefs";
        String COLUMN_KEY = "vKey";
        String COLUMN_VALUE = "vValue";
        String COLUMN_CATEGORY = "category";
    }

    public interface ChunkInvListColumns {
        String TABLE_NAME = "chunkinvlist";
        String COLUMN_TERM = "term";
        String COLUMN_FIELD = "field";
        String COLUMN_CHUNK_FEQ = "chunkFeq";
        String COLUMN_SECTION_INDEX = "sectionIndex";
        String COLUMN_CHUNK_LIST = "chunkList";
    }

    public interface ChunkInvListChunkListColumns {
        String TABLE_NAME = "chunkinvlist_chunklist";
        String COLUMN_ADDRESS = "address";
        String COLUMN_CHUNK_LIST = "chunkList";
    }

    public interface ChunkInfoColumns {
        String TABLE_NAME = "chunkinfo";
        String COLUMN_CHUNK_ID = "chunkID";
        String COLUMN_DOC_ID = "docID";
        String COLUMN_ASSET_ID = "assetID";
        String COLUMN_VALID = "valid";
        String COLUMN_TERM_SUM = "termSum";
        String COLUMN_TEXT_REVIEW_RESULT = "textReviewResult";
        String TEXT_REVIEW_RESULT = COLUMN_TEXT_REVIEW_RESULT;
        /** The valid value of a chunk whose document is gone (0 is live). */
        int VALID = 1;
    }

    public interface AssetColumns {
        String TABLE_NAME = "asset";
        String COLUMN_ASSET_ID = "assetID";
        String COLUMN_VALID = "valid";
        String COLUMN_URI = "uri";
        String COLUMN_SHA256 = "sha256";
        String COLUMN_TYPE = "type";
        String COLUMN_RESERVED = "reserved";
        /** The valid value of an asset whose chunks are gone (0 is live). */
        int VALID = 1;
    }

    public interface ChunkVectorColumns {
        String TABLE_NAME = "chunkvector";
        String COLUMN_CHUNK_ID = "chunkID";
        String COLUMN_FIELD = "field";
        String COLUMN_SPARSE_WEIGHT = "sparseweight";
        String COLUMN_EMBEDDING = "embedding";
    }

    public interface DocVectorColumns {
        String TABLE_NAME = "docvector";
        String COLUMN_DOC_ID = "docID";
        String COLUMN_FIELD = "field";
        String COLUMN_SPARSE_WEIGHT = "sparseweight";
        String COLUMN_EMBEDDING = "embedding";
    }

    public interface ThumbnailColumns {
        String TABLE_NAME = "thumbnail";
        String COLUMN_DOC_ID = "docId";
        String COLUMN_URI = "uri";
        String COLUMN_VALID = "valid";
    }

    public interface DataRecordColumns {
        String TABLE_NAME = "dataRecord";
        String COLUMN_DOC_ID = "docID";
        String COLUMN_DELETE_FLAG = "deleteFlag";
        String COLUMN_CONTENT = "content";
    }

    public interface ExtractTextInvListColumns {
        String TABLE_NAME = "extract_text_invlist";
        String COLUMN_TEXT_TYPE = "textType";
        String COLUMN_EXTRACT_TEXT = "extractText";
        String COLUMN_DOC_LIST = "docList";
        String COLUMN_TEXT_EMBEDDING = "textEmbedding";
        String COLUMN_SPARSE_WEIGHT = "sparseWeight";
        String COLUMN_LAST_MODIFIED = "lastModified";
        String COLUMN_FROZEN = "frozen";
        String COLUMN_PUSH_COUNT = "pushCount";
        String COLUMN_VALID_PUSH = "validPush";
        String COLUMN_INVALID_PUSH = "invalidPush";
        String COLUMN_LAST_PUSH_EVENT = "lastPushEvent";
        String COLUMN_LAST_PUSH_TIME = "lastPushTime";
    }

    /**
     * checkIndexConfig reads md5 from this table, and createAllTables writes its row through
     * VersionTableAdapter.
     */
    public interface VersionColumns {
        String TABLE_NAME = "version";
        String COLUMN_VERSION_NAME = "versionName";
        String COLUMN_VERSION_CODE = "versionCode";
        String COLUMN_MD5 = "md5";
        String COLUMN_TIMESTAMP = "timestamp";
    }
}
