/*
 * Serves the search index engine through a content provider's call and Bundle-based query entry
 * points. Both entry points hold an initializer permit for the whole request and release it in a
 * finally block. Each then cancels the request when cached storage is low and lowers the thread
 * priority. call checks the caller against a block list and the initializer, answers the info
 * method itself, hands every other method to the dispatcher, and rethrows each caught exception as
 * OperationCanceledException. query accepts platform-signed callers or two named packages and
 * routes a method key in the args to cursor builders, including one that exports readable copies
 * of the databases to a timestamped directory.
 */
package com.oplus.oss.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.oss.backup.BackupConfigureHelper;
import com.oplus.oss.backup.BackupDatabaseEntity;
import com.oplus.oss.bussiness.framework.Dispatcher;
import com.oplus.oss.common.DmpBroadcast;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.AuthorityUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.exception.AbstractException;
import com.oplus.oss.enginecore.exception.AuthorityException;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.indexengine.event.IndexEventManager;
import com.oplus.oss.enginecore.searchengine.SearchOtherAppFileManager;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.testmode.TestModeManager;
import com.search.queryparser.Query;
import com.search.queryparser.textparser.ITextParser;
import com.search.queryparser.textparser.IndexTermList;
import com.search.queryparser.textparser.TextParserFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * Only call and the four-argument query do real work; the row-based overrides below return zero or
 * null.
 */
public class IndexProvider extends ContentProvider {

    private static final String TAG = "IndexProvider";
    /**
     * METHOD is the query args key that selects a handler, while RESULT, VALUE and ERR_MSG are the
     * extras keys the handlers put on their empty cursors.
     */
    private static final String METHOD = "method";
    private static final String RESULT = "result";
    private static final String VALUE = "value";
    private static final String ERR_MSG = "errMsg";
    private static final String METHOD_INFO = "info";
    private static final String GET_INVLIST = "getInvList";
    private static final String SEARCHQUERYPARSER = "searchQueryParser";
    private static final String INDEXQUERYPARSER = "indexQueryParser";
    private static final String GET_METADATA = "getMetaData";
    /**
     * Call replies carry the dispatcher's status under this key; blocked packages get 100, and a
     * non-zero dispatcher code is also logged as a report.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_RESOURCE_VERSION = "resourceVersion";
    private static final String KEY_INDEX_VERSION = "indexVersion";
    private static final String SET_SEARCH_OTHER_APP_FILE = "setSearchOtherAppFile";
    private static final String GET_SEARCH_OTHER_APP_FILE = "getSearchOtherAppFile";
    private static final String NOTIFY_FM_UPDATE_INDEX = "notifyFMUpdateIndex";
    private static final String SET_TEST_MODE = "setTestMode";
    private static final String GET_TEST_MODE = "getTestMode";
    private static final String READ_DATABASE = "readDatabase";

    /**
     * Does no setup here; each call and query instead checks with AppInitializer before doing
     * work.
     */
    @Override
    public boolean onCreate() {
        DmpLog.debug(TAG, "onCreate");
        return true;
    }

    /**
     * An interrupt while waiting for the permit is logged, reported with code 7003 and surfaced as
     * OperationCanceledException, and the request never runs.
     */
    @Override
    public Bundle call(String authority, String method, String resource, Bundle extras) {
        try {
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 7003),e.toString()));
            throw new OperationCanceledException(e.toString());
        }
        // The permit is released in finally, so an exception thrown from callInternal still frees
        // it.
        try {
            return callInternal(authority, method, resource, extras);
        } finally {
            AppInitializer.getInstance().releasePermit();
        }
    }

    /**
     * Returns null when the initializer reports the app unavailable, a Bundle with code 100 for
     * blocked packages, the resource version for info, and otherwise a Bundle holding the
     * dispatcher's code.
     */
    private Bundle callInternal(String authority, String method, String resource, Bundle extras) {
        DmpLog.info(TAG, "call, authority[" + authority + "], method[" + method + "], resource[" + resource + "]");
        // Low storage is checked from a cached flag before any caller check, so even a blocked
        // caller gets a cancellation instead of code 100.
        if (StorageUtils.isLowStorageCached()) {
            throw new OperationCanceledException("available storage is not enough");
        }
        // 10 is THREAD_PRIORITY_BACKGROUND, so index work on this binder thread yields to
        // foreground threads.
        android.os.Process.setThreadPriority(10);
        try {
            String packageName = getCallingPackage();
            // Records resource, method and caller as the task context before any check that can
            // fail.
            BuriedManager.getInstance().setTaskContext(resource, method, packageName);
            // A blocked caller gets a fatal broadcast and a code 100 reply rather than an
            // exception.
            if (ConfigManager.getInstance().isPackageBlocked(packageName, false)) {
                DmpLog.report(TAG, "call is blocked:" + packageName);
                DmpBroadcast.broadcastFatal(packageName);
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_CODE, 100);
                return bundle;
            }
            // the app is only initialized for callers that are not blocked
            if (!AppInitializer.getInstance().isAppAvailable("indexCall", packageName)) {
                DmpLog.error(TAG, "Process main init failed.");
                return null;
            }
            DmpLog.info(TAG, "Process index init succeed");
            // Only info is answered locally; every other name, including unknown ones, goes to the
            // dispatcher, and its integer code is returned unchanged.
            switch (method) {
                case METHOD_INFO:
                    return getIndexInfo(resource, extras);
                default: {
                    int code = Dispatcher.getInstance().dispatchWork(method, resource, extras);
                    if (code != 0) {
                        DmpLog.report(TAG, "call code:" + code);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_CODE, code);
                    return bundle;
                }
            }
        } catch (AuthorityException e) {
            String result = "[" + getCallingPackage() + "] does not have permission to access dmp , e:"
                    + e.toString();
            DmpLog.error(TAG, result);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(e, result));
            throw new OperationCanceledException(e.toString());
        } catch (AbstractException e) {
            String errMsg = "[" + getCallingPackage() + "] called, runtime error:" + e.toString();
            DmpLog.error(TAG, errMsg);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(e, errMsg));
            throw new OperationCanceledException(e.toString());
        }catch (RuntimeException e){
            String errMsg = "[" + getCallingPackage() + "]called, runtime error:" + e.toString();
            DmpLog.error(TAG, errMsg);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 12000), errMsg));
            throw new OperationCanceledException(e.toString());
        }catch (Exception e) {
            String errMsg = "[" + getCallingPackage() + "]called, unknown error:" + e.toString();
            DmpLog.error(TAG, errMsg);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 13000), errMsg));
            throw new OperationCanceledException(e.toString());
        }
    }


    /**
     * Reads the resource version code from the index config; an empty resource, or one missing
     * from ConfigManager's resource list, yields a null Bundle instead of an error.
     */
    private Bundle getIndexInfo(String resource, Bundle queryParam) {
        List<String> configList = ConfigManager.getInstance().getResourceList();
        if (!TextUtils.isEmpty(resource) && configList.contains(resource)) {
            int resourceVersion = ConfigManager.getInstance().getIndexConfig(resource).getResourceVersionCode();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_RESOURCE_VERSION, resourceVersion);
            return bundle;
        }
        return null;
    }

    /**
     * Row operations are not supported: update and delete report zero rows, and insert, getType
     * and the legacy query return null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Uses the same permit pattern as call, with an interrupt reported under code 7004; uri and
     * cancellationSignal are not passed on.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal cancellationSignal) {
        try {
            AppInitializer.getInstance().acquirePermit();
        } catch (InterruptedException e) {
            DmpLog.error(TAG, "acquire permit happen exception , " + AppInitializer.getInstance().describePermits());
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 7004),e.toString()));
            throw new OperationCanceledException(e.toString());
        }
        try {
            return queryInternal(projection, args);
        } finally {
            AppInitializer.getInstance().releasePermit();
        }
    }

    /**
     * Returns null for a rejected caller, for a missing args Bundle or method key, and for an
     * unsupported method; otherwise it returns the handler's cursor.
     */
    private Cursor queryInternal(String[] projection, Bundle args) {
        DmpLog.info(TAG, "query, projection:" + Arrays.toString(projection) + ", args:" + DmpLog.sanitize(args));
        // callers without platform signature are only accepted from the file manager and the documents reader
        if (!AuthorityUtils.isPlatformSignature(Binder.getCallingUid())) {
            if (!TextUtils.equals("com.coloros.filemanager", getCallingPackage())
                    && !TextUtils.equals("andes.oplus.documentsreader", getCallingPackage())) {
                DmpLog.error(TAG, "query without platform signature");
                return null;
            }
            DmpLog.debug(TAG, "the file manager call dmp");
        }
        // Unlike call, the caller check runs before the storage check, so a rejected caller gets
        // null even when storage is low.
        if (StorageUtils.isLowStorageCached()) {
            throw new OperationCanceledException("available storage is not enough");
        }
        android.os.Process.setThreadPriority(10);
        String method = null;
        // The handlers below read args without checking it, and they are only reached when args is
        // non-null, because a null args leaves method null.
        if (args != null) {
            method = args.getString(METHOD);
            String resource = args.getString("resource");
            BuriedManager.getInstance().setTaskContext(resource, method, getCallingPackage());
        }
        if (method == null) {
            return null;
        }
        switch (method) {
            case READ_DATABASE:
                return readDatabase(getContext(), args);
            case SET_TEST_MODE:
                return setTestMode(args);
            case GET_TEST_MODE:
                return getTestMode(args);
            case SEARCHQUERYPARSER:
                return getSearchQueryParser(args);
            case INDEXQUERYPARSER:
                return getIndexQueryParser(args);
            case GET_INVLIST:
                return getInvList(args);
            case GET_METADATA:
                return getMetaData(args);
            case SET_SEARCH_OTHER_APP_FILE:
                return setSearchOtherAppFile(args);
            case GET_SEARCH_OTHER_APP_FILE:
                return getSearchOtherAppFile(args);
            case NOTIFY_FM_UPDATE_INDEX:
                return notifyFMUpdateIndex(args);
            default:
                DmpLog.report(TAG, "method[" + method + "] is not supported by IndexProvider");
                return null;
        }
    }

    /**
     * Builds a single docID column from the posting chunk stored for one term in one field of one
     * resource. The resource and field ids are narrowed to short before the lookup. If the chunk
     * holds docs 4, 9 and 12, the cursor gets those three rows in the order moveToNext yields
     * them.
     */
    private Cursor getInvList(Bundle args) {
        String term = args.getString("term");
        String fieldName = args.getString("field");
        String resource = args.getString("resource");
        short resourceMacro = (short) OSSConfig.getInstance().getResourceId(resource);
        short fieldMacro = (short) ConfigManager.getInstance().getIndexConfig(resource).getSearchFieldId(fieldName);
        ChunkRecord chunkRecord = DatabaseManager.getInstance().getChunkRecord(resourceMacro, term, fieldMacro);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"docID"});
        // A missing chunk yields an empty cursor rather than null, so callers can tell an absent
        // term from a rejected call.
        if (chunkRecord != null) {
            while (chunkRecord.moveToNext()) {
                matrixCursor.addRow(Collections.singleton(chunkRecord.currentDocId()));
            }
        }
        return matrixCursor;
    }

    /**
     * Parses the raw request keyword and returns the query's string form in one termInfo row, or
     * an empty cursor when parseRequest gives null.
     */
    private Cursor getSearchQueryParser(Bundle args) {
        String keyword = args.getString("request");
        Query query = QueryParserProxy.getInstance().parseRequest(keyword);
        String[] columnNames = {"termInfo"};
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        if (query != null) {
            matrixCursor.addRow(Collections.singleton(query.toString()));
        }
        return matrixCursor;
    }

    /**
     * Looks up a text parser by name and runs its index analysis on the keyword, passing true and
     * the whole args Bundle through. An unknown parser name returns null, unlike the empty cursor
     * of getSearchQueryParser.
     */
    private Cursor getIndexQueryParser(Bundle args) {
        String column = args.getString("keyword");
        String textParserName = args.getString("textParser");
        ITextParser textParser = TextParserFactory.getTextParser(textParserName);
        if (textParser != null) {
            IndexTermList indexTermList = textParser.analyzeIndex(column, true, args);
            String[] columnNames = {"termInfo"};
            MatrixCursor matrixCursor = new MatrixCursor(columnNames);
            matrixCursor.addRow(Collections.singleton(indexTermList.toString()));
            return matrixCursor;
        }
        return null;
    }

    /**
     * Builds one column per stored field of the resource, in config order, and one row per
     * requested doc ID. Each cell is read from the FieldStore by the field's id narrowed to short.
     * results.get(i) is read for docIDs[i]. For example, docIDs {7, 2} with stored fields title
     * and size gives the rows [title of 7, size of 7] and then [title of 2, size of 2].
     */
    private Cursor getMetaData(Bundle args) {
        int[] docIDs = args.getIntArray("docIDs");
        String resource = args.getString("resource");
        short resourceMacro = (short) OSSConfig.getInstance().getResourceId(resource);
        List<FieldStore> results = DatabaseManager.getInstance().getMetaRecordsByIds(resourceMacro, docIDs);
        List<StoreFieldConfig> storeFields = ConfigManager.getInstance().getIndexConfig(resourceMacro).getStoreFieldConfigs();

        String[] columnNames = new String[storeFields.size()];
        for (int i = 0; i < storeFields.size(); ++i) {
            columnNames[i] = storeFields.get(i).getFieldName();
        }
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);

        // A null result list gives a cursor with the column header and no rows.
        if (results != null) {
            for (int i = 0; i < docIDs.length; ++i) {
                FieldStore result = results.get(i);
                Object[] rowValues = new Object[storeFields.size()];
                for (int j = 0; j < storeFields.size(); ++j) {
                    short columnMacro = (short) storeFields.get(j).getField();
                    rowValues[j] = result.getFieldValue(columnMacro);
                }
                matrixCursor.addRow(rowValues);
            }
        }
        return matrixCursor;
    }

    /**
     * Replies only through the extras of an empty, zero-column cursor: RESULT holds the save's
     * return, VALUE the setting read back afterwards, and ERR_MSG the stack trace if either call
     * threw. Because Throwable is caught, a throw leaves any flag not yet assigned at false.
     */
    private Cursor setSearchOtherAppFile(Bundle args) {
        boolean boolValue = args.getBoolean(VALUE);
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        Bundle bundle = new Bundle();
        DmpLog.info(TAG, "setSearchOtherAppFile:" + boolValue);
        boolean boolResult = false;
        boolean isSaveOpenSearch = false;
        try {
            isSaveOpenSearch = SearchOtherAppFileManager.getInstance().saveOpenSearch(boolValue);
            boolResult = SearchOtherAppFileManager.getInstance().isOpenSearch();
        } catch (Throwable e) {
            DmpLog.errorWithThrowable(TAG, "setSearchOtherAppFile error", e);
            bundle.putString(ERR_MSG, Log.getStackTraceString(e));
        }
        bundle.putBoolean(RESULT, isSaveOpenSearch);
        bundle.putBoolean(VALUE, boolResult);
        abstractCursor.setExtras(bundle);
        return abstractCursor;
    }

    /**
     * RESULT here means the read worked and starts true; a throw sets it false and leaves VALUE
     * false, so callers should check RESULT before using VALUE.
     */
    private Cursor getSearchOtherAppFile(Bundle args) {
        boolean boolResult = false;
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        Bundle bundle = new Bundle();
        boolean isResult = true;
        try {
            boolResult = SearchOtherAppFileManager.getInstance().isOpenSearch();
        } catch (Throwable e) {
            isResult = false;
            DmpLog.errorWithThrowable(TAG, "getSearchOtherAppFile error", e);
            bundle.putString(ERR_MSG, Log.getStackTraceString(e));
        }
        DmpLog.info(TAG, "getSearchOtherAppFile:" + boolResult);
        bundle.putBoolean(RESULT, isResult);
        bundle.putBoolean(VALUE, boolResult);
        abstractCursor.setExtras(bundle);
        return abstractCursor;
    }

    /**
     * Forwards a syncIndexData call through InnerProviderProxy to the file manager's authority. It
     * returns an empty cursor with no extras whatever that call returns, so the caller learns
     * nothing of the outcome.
     */
    private Cursor notifyFMUpdateIndex(Bundle args) {
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        DmpLog.debug(TAG, "call file manager provider");
        InnerProviderProxy.call("com.coloros.filemanager.sceneservice.ability.appswitch", "syncIndexData");
        return abstractCursor;
    }

    /**
     * Follows setSearchOtherAppFile for TestModeManager: RESULT is the setter's return and VALUE
     * the state read back, and both stay false when the setter throws.
     */
    private Cursor setTestMode(Bundle args) {
        boolean boolValue = args.getBoolean(VALUE);
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        Bundle bundle = new Bundle();
        DmpLog.info(TAG, "setTestMode:" + boolValue);
        boolean boolResult = false;
        boolean isResult = false;
        try {
            isResult = TestModeManager.getInstance().setTestMode(boolValue);
            boolResult = TestModeManager.getInstance().isEnabled();
        } catch (Throwable e) {
            DmpLog.errorWithThrowable(TAG, "setTestMode error", e);
            bundle.putString(ERR_MSG, Log.getStackTraceString(e));
        }
        bundle.putBoolean(RESULT, isResult);
        bundle.putBoolean(VALUE, boolResult);
        abstractCursor.setExtras(bundle);
        return abstractCursor;
    }

    /**
     * Follows getSearchOtherAppFile for TestModeManager, with RESULT false and an ERR_MSG trace
     * when the read throws.
     */
    private Cursor getTestMode(Bundle args) {
        boolean boolResult = false;
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        Bundle bundle = new Bundle();
        boolean isResult = true;
        try {
            boolResult = TestModeManager.getInstance().isEnabled();
        } catch (Throwable e) {
            isResult = false;
            DmpLog.errorWithThrowable(TAG, "setTestMode error", e);
            bundle.putString(ERR_MSG, Log.getStackTraceString(e));
        }
        DmpLog.info(TAG, "getTestMode:" + boolResult);
        bundle.putBoolean(RESULT, isResult);
        bundle.putBoolean(VALUE, boolResult);
        abstractCursor.setExtras(bundle);
        return abstractCursor;
    }

    /**
     * Exports readable copies of the databases into dir plus a formatNowCompact timestamp, with
     * dir defaulting to the parent of the app's external files directory. The method is
     * synchronized because every call reuses the same cache/convert staging directory, which
     * prepareConvertDir wipes first. Staging runs main databases, then backup/, then restore/, and
     * the whole tree is copied out at the end. Any Throwable leaves RESULT false, but VALUE still
     * carries the target path.
     */
    private synchronized Cursor readDatabase(Context context, Bundle args) {
        if (context == null) {
            return null;
        }
        String dir = args.getString(VALUE);
        if (TextUtils.isEmpty(dir)) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) {
                return null;
            }
            dir = externalDir.getParent();
        }
        String path = dir + File.separator + TimeUtils.formatNowCompact();
        File targetFile = new File(path);
        AbstractCursor abstractCursor = new MatrixCursor(new String[]{});
        Bundle bundle = new Bundle();
        DmpLog.info(TAG, "readDatabase dist:" + targetFile);
        boolean result = false;
        // This call is outside the try, so anything it throws is not caught here and reaches the
        // caller.
        IndexEventManager.getInstance().convertDatabase();
        try {
            File targetDir = prepareConvertDir(context);
            // One password serves both the main and the backup databases; restore databases fetch
            // their own password per file.
            String pwd = DatabasePwdHelper.getInstance().getDatabasePwd();
            processMainDatabases(context, targetDir, pwd);
            processBackupDatabases(targetDir, pwd);
            processRestoreDatabases(targetDir);
            FileUtils.copyDirectory(targetDir, targetFile);
            result = true;
        } catch (Throwable e) {
            DmpLog.errorWithThrowable(TAG, "readDatabase error", e);
            bundle.putString(ERR_MSG, Log.getStackTraceString(e));
        }
        bundle.putBoolean(RESULT, result);
        bundle.putString(VALUE, targetFile.getAbsolutePath());
        abstractCursor.setExtras(bundle);
        return abstractCursor;
    }

    /**
     * Deletes any earlier staging tree so leftovers from a previous export never mix into this
     * one, then recreates the directory.
     */
    private File prepareConvertDir(Context context) {
        File targetDir = new File(context.getCacheDir().getPath(), "convert");
        if (targetDir.exists()) {
            deleteRecursively(targetDir);
        }
        targetDir.mkdirs();
        return targetDir;
    }

    /**
     * Deletes children depth-first because File.delete removes only empty directories; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Keeps only names ending in .db, so -wal and -shm side files are skipped here and copied next
     * to their database on the plain path. A DmpSettings flag keyed by
     * encrypted_exist_database_key plus the name says whether a file is encrypted. For index.db
     * the key is encrypted_exist_database_keyindex.db, and a missing flag counts as unencrypted.
     */
    private void processMainDatabases(Context context, File targetDir, String pwd) throws Exception {
        String[] databases = context.databaseList();
        for (String databaseName : databases) {
            if (databaseName.endsWith(".db")) {
                File dbFile = context.getDatabasePath(databaseName);
                String decryptedPath = new File(targetDir.getPath(), databaseName).getPath();
                String splitKey = "encrypted_exist_database_key" + databaseName;
                boolean isEncrypted = DmpSettings.getBoolean(splitKey, false);
                decryptOrCopyDatabase(dbFile.getPath(), decryptedPath, pwd, isEncrypted);
            }
        }
    }

    /**
     * Works like the main pass but over FileUtils' backup directory, staged into backup/. A null
     * path or unreadable directory leaves backup/ empty instead of failing.
     */
    private void processBackupDatabases(File targetDir, String pwd) throws Exception {
        File backupDir = new File(targetDir.getPath(), "backup");
        backupDir.mkdirs();
        String backupPath = FileUtils.getBackupDatabasePath();
        if (backupPath != null) {
            File[] databaseFiles = new File(backupPath).listFiles();
            if (databaseFiles != null) {
                for (File file : databaseFiles) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".db")) {
                        String decryptedPath = backupDir.getPath() + File.separator + fileName;
                        String splitKey = "encrypted_exist_database_key" + file.getName();
                        boolean isEncrypted = DmpSettings.getBoolean(splitKey, false);
                        decryptOrCopyDatabase(file.getPath(), decryptedPath, pwd, isEncrypted);
                    }
                }
            }
        }
    }

    /**
     * Decides encryption from the password alone. getRestoreDatabasePwd returns a non-empty
     * password only for mini-search databases whose backup entity supports encryption, so a null
     * or empty password means a plain copy.
     */
    private void processRestoreDatabases(File targetDir) throws Exception {
        File restoreDir = new File(targetDir.getPath(), "restore");
        restoreDir.mkdirs();
        String restorePath = FileUtils.getRestoreDatabasePath();
        if (restorePath == null) {
            return;
        }
        File[] dbFiles = new File(restorePath).listFiles();
        if (dbFiles != null) {
            for (File file : dbFiles) {
                String fileName = file.getName();
                if (fileName.endsWith(".db")) {
                    String decryptedPath = restoreDir.getPath() + File.separator + fileName;
                    String sourcePassword = getRestoreDatabasePwd(fileName);
                    decryptOrCopyDatabase(file.getPath(), decryptedPath, sourcePassword,
                            !TextUtils.isEmpty(sourcePassword));
                }
            }
        }
    }

    private void decryptOrCopyDatabase(String srcPath, String dstPath, String pwd, boolean isEncrypted) throws Exception {
        if (isEncrypted && !TextUtils.isEmpty(pwd)) {
            decryptDatabase(srcPath, dstPath, pwd);
        } else {
            SQLiteDatabase check = SQLiteDatabase.openDatabase(srcPath, (byte[]) null,
                    (SQLiteDatabase.CursorFactory) null, 0,
                    (SQLiteDatabaseHook) null, (DatabaseErrorHandler) null);
            try {
                Cursor c = check.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                DmpLog.report(TAG, "decryptOrCopyDatabase wal_checkpoint failed: " + e.getMessage());
            } finally {
                // Closed in finally, so a failed checkpoint still releases the handle before the
                // file is copied.
                check.close();
            }
            FileUtils.copyFile(new File(srcPath), new File(dstPath));
            copyWalShmIfExists(srcPath, dstPath);
        }
    }

    /**
     * Uses SQLCipher's export: the encrypted database is opened with the password, and the target
     * is recreated empty without a key. The target is then attached with an empty key as
     * plaintext, so sqlcipher_export writes schema and data into it unencrypted.
     */
    private void decryptDatabase(String encryptedDbPath, String decryptedDbPath, String password) {
        DmpLog.debug(TAG, "encryptedDbPath = " + encryptedDbPath
                + " , decryptedDbPath = " + decryptedDbPath);
        SQLiteDatabase encryptedDb = SQLiteDatabase.openDatabase(encryptedDbPath,
                password, null, 0, null, null);
        // Removes an existing target first so the export writes into a fresh file rather than
        // merging with an older copy.
        File file = new File(decryptedDbPath);
        if (file.exists()) {
            file.delete();
        }
        SQLiteDatabase plaintextDb = null;
        try {
            plaintextDb = SQLiteDatabase.openOrCreateDatabase(decryptedDbPath,
                    (byte[]) null, (SQLiteDatabase.CursorFactory) null, (SQLiteDatabaseHook) null);
            encryptedDb.rawExecSQL("ATTACH DATABASE '" + decryptedDbPath + "' AS plaintext KEY '';");
            encryptedDb.rawExecSQL("SELECT sqlcipher_export('plaintext');");
            encryptedDb.rawExecSQL("DETACH DATABASE plaintext;");
        } finally {
            encryptedDb.close();
            if (plaintextDb != null) {
                plaintextDb.close();
            }
        }
    }

    /**
     * Copies the side files named by adding -wal and -shm to the database path. Each failed copy
     * is reported and skipped, so the main copy still counts as done.
     */
    private void copyWalShmIfExists(String srcDbPath, String dstDbPath) {
        File walFile = new File(srcDbPath + "-wal");
        if (walFile.exists()) {
            try {
                FileUtils.copyFile(walFile, new File(dstDbPath + "-wal"));
            } catch (Exception e) {
                DmpLog.reportWithThrowable(TAG, "copyWalShmIfExists copy wal failed: " + e.getMessage(), e);
            }
        }
        File shmFile = new File(srcDbPath + "-shm");
        if (shmFile.exists()) {
            try {
                FileUtils.copyFile(shmFile, new File(dstDbPath + "-shm"));
            } catch (Exception e) {
                DmpLog.reportWithThrowable(TAG, "copyWalShmIfExists copy shm failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns one of three results for processRestoreDatabases. It gives null for names without
     * -mini-search.db, an empty string when the backup entity is missing or unencrypted, and the
     * restore password otherwise. The lookup key is the text before the suffix, so
     * notes-mini-search.db gives notes.
     */
    private String getRestoreDatabasePwd(String databaseName) {
        if (databaseName.contains("-mini-search.db")) {
            String key = databaseName.substring(0,
                    databaseName.indexOf("-mini-search.db"));
            BackupConfigureHelper helper = new BackupConfigureHelper();
            BackupDatabaseEntity entity = helper.getIndexDatabaseEntity(key);
            if (entity != null && entity.isSupportEncryptionDatabase()) {
                return DatabasePwdHelper.getInstance().getRestoreDatabasePwd();
            }
            return "";
        }
        return null;
    }
}
