// Stand-in for SQLCipher's SQLiteDatabase (net.sqlcipher.database.SQLiteDatabase). SQLCipher is
// served only with native code for Android devices, which cannot load here, so this one runs over
// Android's own SQLite: the passphrase is accepted and not applied (files are not encrypted).
// rawExecSQL understands SQLCipher's own statements: "ATTACH ... KEY '..'" attaches without a key
// and "SELECT sqlcipher_export('db')" copies the schema and rows of main into the attached db.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sqlcipher.DatabaseErrorHandler;

public class SQLiteDatabase implements java.io.Closeable {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_FAIL = android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s.*?)\\s+KEY\\s+'[^']*'\\s*;?\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$");
    private static final Pattern CREATE_HEAD = Pattern.compile(
            "(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+|VIRTUAL\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** The Android database this one runs over. */
    public android.database.sqlite.SQLiteDatabase unwrap() {
        return mDb;
    }

    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return open(path, flags, hook, errorHandler);
    }

    public static SQLiteDatabase openDatabase(String path, byte[] password, CursorFactory factory, int flags,
            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return open(path, flags, hook, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return open(path, CREATE_IF_NECESSARY, null, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password, CursorFactory factory) {
        return open(path, CREATE_IF_NECESSARY, null, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        return open(path, CREATE_IF_NECESSARY, hook, null);
    }

    private static SQLiteDatabase open(String path, int flags, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        final SQLiteDatabase[] self = new SQLiteDatabase[1];
        android.database.DatabaseErrorHandler handler = errorHandler == null ? null
                : db -> errorHandler.onCorruption(self[0] != null ? self[0] : new SQLiteDatabase(db));
        try {
            self[0] = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, handler));
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
        if (hook != null) {
            hook.preKey(self[0]);
            hook.postKey(self[0]);
        }
        return self[0];
    }

    static RuntimeException rethrow(android.database.sqlite.SQLiteException e) {
        return e instanceof SQLiteException ? e : new SQLiteException(e.getMessage(), e);
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
            return;
        }
        Matcher attach = ATTACH_KEY.matcher(sql);
        execSQL(attach.matches() ? attach.group(1) : sql);
    }

    /** sqlcipher_export: the tables (with their rows), then indexes, views and triggers of main go into target. */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        List<String> virtualTables = new ArrayList<>();
        try (Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY CASE type WHEN 'table' THEN 0 ELSE 1 END, rowid", null)) {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
                if (c.getString(2).trim().toUpperCase().startsWith("CREATE VIRTUAL")) virtualTables.add(c.getString(1));
            }
        }
        for (String[] o : objects) {
            if (isShadowTable(o[1], virtualTables)) continue;
            Matcher head = CREATE_HEAD.matcher(o[2]);
            if (!head.find()) continue;
            execSQL(head.replaceFirst("$1" + Matcher.quoteReplacement(target) + "."));
            if ("table".equals(o[0])) {
                execSQL("INSERT INTO " + target + ".\"" + o[1] + "\" SELECT * FROM main.\"" + o[1] + "\"");
            }
        }
        execSQL("PRAGMA " + target + ".user_version = " + getVersion());
    }

    private static boolean isShadowTable(String name, List<String> virtualTables) {
        for (String v : virtualTables) {
            if (name.startsWith(v + "_")) return true;
        }
        return false;
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return mDb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return mDb.replace(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return mDb.replaceOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm) {
        return mDb.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return mDb.compileStatement(sql);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        mDb.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public boolean isReadOnly() {
        return mDb.isReadOnly();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void close() {
        mDb.close();
    }

    @Override
    public String toString() {
        return "SQLiteDatabase: " + mDb.getPath();
    }
}
