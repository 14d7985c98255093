package com.oplus.oss.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.UncheckedIOException;

/**
 * The backup host runs DMPBackupPlugin over the index, then DMPRestorePlugin over what it wrote: the note
 * index's database comes back with its records.
 */
@RunWith(RobolectricTestRunner.class)
// by name: the storage singletons keep the files of the first test that opens them, so the index's backup runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupRestoreTest {

    @Test
    public void backedUpIndexRestoresWithItsRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        Robolectric.setupContentProvider(IndexDispatchTest.NotesProvider.class, "com.coloros.note.notesprovider");
        String note = "com.coloros.note#note";
        int resId = ConfigManager.getInstance().getResourceId(note);
        assertTrue(new IndexWriter(resId).addRecords(
                DataCollectorFactory.getDataCollectorForWork(note, "initWork", null).collect().getRecords(), true, false));

        String root = new File(app.getCacheDir(), "br").getPath();
        BREngineConfig config = new BREngineConfig(root, root);
        DMPBackupPlugin backup = new DMPBackupPlugin();
        backup.onCreate(app, progress -> { }, config);
        backup.onPreview(new Bundle());
        backup.onPrepare(new Bundle());
        backup.onBackup(new Bundle());
        assertEquals(1, backup.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));

        DMPRestorePlugin restore = new DMPRestorePlugin();
        restore.onCreate(app, progress -> { }, config);
        restore.onPreview(new Bundle());
        restore.onPrepare(new Bundle());
        restore.onRestore(new Bundle());
        assertEquals(1, restore.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));

        File restored = new File(FileUtils.getTempDirectory(), DatabaseHelper.miniSearchDbName(note));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(restored.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT identification FROM metainfo ORDER BY identification", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("note-1", cursor.getString(0));
        }
    }

    @Test
    public void cancelledBackupIsReportedAsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        String root = new File(app.getCacheDir(), "br").getPath();
        DMPBackupPlugin backup = new DMPBackupPlugin();
        backup.onCreate(app, progress -> { }, new BREngineConfig(root, root));
        backup.onPrepare(new Bundle());
        backup.onCancel(new Bundle());
        backup.onBackup(new Bundle());
        assertEquals(3, backup.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));
    }

    @Test
    public void cancelledRestoreIsReportedAsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        String root = new File(app.getCacheDir(), "br").getPath();
        DMPRestorePlugin restore = new DMPRestorePlugin();
        restore.onCreate(app, progress -> { }, new BREngineConfig(root, root));
        restore.onPrepare(new Bundle());
        restore.onCancel(new Bundle());
        restore.onRestore(new Bundle());
        assertEquals(3, restore.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));
    }

    /** While the encrypted preferences cannot be read, the password's backup fails rather than saving an empty password. */
    @Test
    public void encryptionBackupFailsWhileThePasswordCannotBeRead() {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        boolean debuggable = ContextUtils.isDebuggable();
        ContextUtils.setDebuggable(false); // a release build, which keeps the password
        DatabasePwdHelper.getInstance().passphrase = null;
        SharedPreferences prefs = app.getSharedPreferences("dmp_sql_cipher", Context.MODE_PRIVATE);
        prefs.edit().putInt("key_pwd", 1).commit(); // reading the password throws
        try {
            String root = new File(app.getCacheDir(), "br").getPath();
            DMPEncryptionBackupPlugin encryptionBackup = new DMPEncryptionBackupPlugin();
            encryptionBackup.onCreate(app, progress -> { }, new BREngineConfig(root, root));
            encryptionBackup.onPrepare(new Bundle());
            encryptionBackup.onBackup(new Bundle());
            assertNotEquals(1, encryptionBackup.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));
        } finally {
            prefs.edit().remove("key_pwd").commit();
            ContextUtils.setDebuggable(debuggable);
        }
    }

    @Test(expected = UncheckedIOException.class)
    public void copyFromAMissingFileFailsToItsCaller() {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        new ProcessCopyFile().copy(new File(dir, "missing.db").toPath(), new File(dir, "copy.db").toPath(), null);
    }

    /** The host runs both restore plugins at once: the index's databases wait for the password's restore. */
    @Test
    public void restoreWaitsForTheEncryptionRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        String root = new File(app.getCacheDir(), "br").getPath();
        BREngineConfig config = new BREngineConfig(root, root);
        DMPEncryptionBackupPlugin encryptionBackup = new DMPEncryptionBackupPlugin();
        encryptionBackup.onCreate(app, progress -> { }, config);
        encryptionBackup.onPrepare(new Bundle());
        encryptionBackup.onBackup(new Bundle());
        assertEquals(1, encryptionBackup.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));

        DMPEncryptionRestorePlugin encryptionRestore = new DMPEncryptionRestorePlugin();
        encryptionRestore.onCreate(app, progress -> { }, config);
        DMPRestorePlugin restore = new DMPRestorePlugin();
        restore.onCreate(app, progress -> { }, config);
        restore.onPrepare(new Bundle());
        Thread restoring = new Thread(() -> restore.onRestore(new Bundle()));
        restoring.start();
        restoring.join(2500);
        assertTrue(restoring.isAlive());

        encryptionRestore.onPrepare(new Bundle());
        encryptionRestore.onRestore(new Bundle());
        assertEquals(1, encryptionRestore.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));
        restoring.join(20000);
        assertFalse(restoring.isAlive());
        assertEquals(1, restore.onDestroy(new Bundle()).getInt(ProgressHelper.BR_RESULT));
    }
}
