// Stand-in for SQLCipher's corruption callback (net.sqlcipher.DatabaseErrorHandler). SQLCipher for
// Android is served only with native code for Android devices, which cannot load here; these
// stand-ins run over Android's own SQLite (no encryption).
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
