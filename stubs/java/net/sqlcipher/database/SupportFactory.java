// Stand-in for SQLCipher's Room/SupportSQLite factory (net.sqlcipher.database.SupportFactory): the
// framework factory of androidx.sqlite (Android's own SQLite) opens the database; the passphrase
// is accepted and not applied (see SQLiteDatabase).
package net.sqlcipher.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory mFactory = new FrameworkSQLiteOpenHelperFactory();

    public SupportFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return mFactory.create(configuration);
    }
}
