// Stand-in for SQLCipher's default corruption handling (net.sqlcipher.DefaultDatabaseErrorHandler):
// Android's own DefaultDatabaseErrorHandler (deletes the damaged file) does the work.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public final class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {
    private final android.database.DefaultDatabaseErrorHandler mHandler = new android.database.DefaultDatabaseErrorHandler();

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        mHandler.onCorruption(dbObj.unwrap());
    }
}
