// Stand-in for SQLCipher's key hook (net.sqlcipher.database.SQLiteDatabaseHook): run before and
// after the key is applied to a connection.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
