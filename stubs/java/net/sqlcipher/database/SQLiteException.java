// Stand-in for SQLCipher's SQLiteException (net.sqlcipher.database.SQLiteException): the errors of
// Android's SQLite, as the stand-in SQLiteDatabase and SQLiteOpenHelper rethrow them.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
