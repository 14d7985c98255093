package com.oplus.oss.bussiness.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.Process;
import android.os.RemoteException;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.oplus.documentsreader.thumbnail.IOplusDocThumbnailCallback;
import com.oplus.documentsreader.thumbnail.IOplusDocThumbnailReader;
import com.oplus.documentsreader.thumbnail.OplusDocThumbnailLoader;
import com.oplus.documentsreader.thumbnail.ParcelableBitmap;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.general.work.GeneralOneTimeWorker;
import com.oplus.oss.bussiness.localapp.work.LocalAppOneTimeWorker;
import com.oplus.oss.bussiness.note.work.NoteAttachmentOneTimeWorker;
import com.oplus.oss.bussiness.thumbnail.FileThumbnailLoader;
import com.oplus.oss.bussiness.thumbnail.LoadResultCode;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.ConfigUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.daemon.compat.DaemonHandler;
import com.oplus.oss.daemon.compat.DaemonReceiver;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.provider.IndexProvider;
import com.oplus.oss.provider.SearchProvider;
import com.oplus.oss.provider.SearchProviderTest;
import com.oplus.oss.service.ShadowAllFilesAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * The index dispatch chain: IndexProvider.call → Dispatcher → WorkManager → the resource's worker → its
 * collector reading the source app's provider → the index; and a package broadcast routed by DaemonReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexDispatchTest {
    private static final String NOTE = "com.oneplus.note#note";

    /** The note app's provider, with two notes (shared by BackupRestoreTest). */
    public static class NotesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "local_id", "update_time", "title", "content", "body"});
            cursor.addRow(new Object[]{1, "note-1", 1000L, "Shopping list", "milk and eggs", "body1"});
            cursor.addRow(new Object[]{2, "note-2", 2000L, "Meeting", "project review at ten", "body2"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The note app's attachment table beside its notes: three pictures of two notes, each known by its string id. */
    public static class NoteAttachmentsProvider extends NotesProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!"/attachment".equals(uri.getPath())) {
                return super.query(uri, projection, selection, args, sortOrder);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"attachment_id", "local_id", "attachment_type",
                    "file_uri", "filename", "title", "content", "update_time", "file_offset_in_note_text"});
            cursor.addRow(new Object[]{"att-1a", "note-1", 0, "content://com.coloros.note.file/att-1a.png",
                    "receipt.png", "Receipt", "", 1000L, 12});
            cursor.addRow(new Object[]{"att-1b", "note-1", 0, "content://com.coloros.note.file/att-1b.png",
                    "shelf.png", "Shelf", "", 1100L, 40});
            cursor.addRow(new Object[]{"att-2a", "note-2", 1, "content://com.coloros.note.file/att-2a.m4a",
                    "memo.m4a", "Voice memo", "", 2000L, -1});
            return cursor;
        }
    }

    /** A note app's provider whose notes table keeps no update time, with one note. */
    public static class UntimedNoteProvider extends NotesProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "local_id", "title", "content", "body"});
            cursor.addRow(new Object[]{3, "note-3", "Recipes", "bread and soup", "body3"});
            return cursor;
        }
    }

    /** The index provider as the platform calls it: Robolectric's resolver calls the 3-argument call, Android the 4. */
    public static class PlatformIndexProvider extends IndexProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return call("com.oplus.dmp.index", method, arg, extras);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startApp(app);
        // the phone's battery at 80 %: the dispatcher skips further works below 20 %
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Robolectric.setupContentProvider(PlatformIndexProvider.class, "com.oplus.dmp.index");
    }

    /** A test WorkManager, then the app's start, once a process (DmpApplication starts it only in ":main"). */
    public static void startApp(Application app) {
        // a fresh WorkManager for each test, running its tasks and works on the calling thread
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        if (ReflectionHelpers.getField(AppInitializer.getInstance(), "initEngine") != null) {
            ContextUtils.processState = 2; // the main process, for the start
            AppInitializer.getInstance().onAppStarted();
            assertTrue(AppInitializer.getInstance().waitForAppReady());
            ContextUtils.processState = 1; // the package-named process, as the other tests run in
        }
        assertTrue(AppInitializer.getInstance().waitForAppReady());
    }

    @Test
    public void initResourceCollectsTheNotesIntoTheIndex() throws Exception {
        Robolectric.setupContentProvider(NotesProvider.class, "com.oneplus.note.notesprovider");
        List<String> statuses = new ArrayList<>();
        WorkStatusMonitor.setValidResources(List.of(NOTE));
        WorkStatusMonitor.addWorkStatusListener("test", (res, work, status) -> statuses.add(work + ":" + status));

        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", NOTE, new Bundle());
        assertEquals(0, reply.getInt("code"));
        assertFalse(WorkStatusMonitor.isAllWorkFinished());

        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NOTE).get();
        assertEquals(1, works.size());
        // no worker of its own in ClassConfig: the general worker
        assertTrue(works.get(0).getTags().contains(GeneralOneTimeWorker.class.getName()));
        assertEquals(List.of("initWork:ADD"), statuses);
        // queued to the system's job scheduler, which starts it once its constraint (battery not low) holds
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                new StartStopToken(new WorkGenerationalId(works.get(0).getId().toString(), 0)), null);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(works.get(0)));
        int resId = ConfigManager.getInstance().getResourceId(NOTE);
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertNotNull(DatabaseManager.getInstance().getMetaRecordByName(resId, "note-2"));
        assertEquals(List.of("initWork:ADD", "initWork:RUNNING", "initWork:SUCCESS"), statuses);
        assertTrue(WorkStatusMonitor.isIndexFinished());
        WorkStatusMonitor.removeWorkStatusListener("test");
    }

    private WorkInfo.State awaitFinished(WorkInfo work) throws Exception {
        WorkInfo.State state = work.getState();
        for (int i = 0; i < 100 && !state.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            state = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
        }
        return state;
    }

    @Test
    public void initResourceCollectsTheNoteAttachmentsIntoTheIndex() throws Exception {
        String attachments = "com.coloros.note#attachment";
        Robolectric.setupContentProvider(NoteAttachmentsProvider.class, "com.coloros.note.notesprovider");
        // the notes, which the attachments name by their local_id
        String notes = ConfigManager.getNoteResource();
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", notes, new Bundle());
        assertEquals(0, reply.getInt("code"));
        runQueuedWorks(notes, "initWork", 1);
        // the note app's picture file, which it lets this app read
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://com.coloros.note.file/att-1a.png"), new ByteArrayInputStream(png.toByteArray()));

        reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", attachments, new Bundle());
        assertEquals(0, reply.getInt("code"));
        // collected, then the pictures' text read for their notes (no OCR on this phone), then the notes' thumbnails
        runQueuedWorks(attachments, NoteAttachmentOneTimeWorker.class.getName(), 3);

        int resId = ConfigManager.getInstance().getResourceId(attachments);
        assertEquals(3, DatabaseManager.getInstance().getCountExcluding(resId, true));
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resId);
        FieldStore picture = DatabaseManager.getInstance().getMetaRecordByName(resId, "att-1b");
        assertEquals("note-1", picture.getFieldValue((short) config.getStoreFieldId("local_id")));
        assertEquals("content://com.coloros.note.file/att-1b.png", picture.getFieldValue((short) config.getStoreFieldId("file_uri")));
        assertEquals(40, picture.getFieldValue((short) config.getStoreFieldId("file_offset_in_note_text")));
        assertEquals(1, DatabaseManager.getInstance().getMetaRecordByName(resId, "att-2a")
                .getFieldValue((short) config.getStoreFieldId("attachment_type")));
        // then chunked by title for the AI search
        assertEquals(3, ChunkInfoTableAdapter.INSTANCE.getDocCount(resId));
        // note-1's first picture is its thumbnail; note-2 has only a voice memo
        int noteResId = ConfigManager.getInstance().getResourceId(notes);
        String thumbnail = ThumbnailTableAdapter.getThumbnailUri(noteResId,
                DatabaseManager.getInstance().getIdsByNames(noteResId, List.of("note-1"))[0]);
        assertTrue(thumbnail, new File(Uri.parse(thumbnail).getPath()).isFile());
        assertEquals("", ThumbnailTableAdapter.getThumbnailUri(noteResId,
                DatabaseManager.getInstance().getIdsByNames(noteResId, List.of("note-2"))[0]));
    }

    /** The document app's thumbnail service: a cached thumbnail is sent back before loadThumbnail returns its token. */
    static class CachedThumbnailReader extends IOplusDocThumbnailReader.Stub {
        private IOplusDocThumbnailCallback callback;

        @Override
        public String loadThumbnail(Uri docUri, int width, int height, boolean onlyCache) {
            Thread answer = new Thread(() -> {
                try {
                    callback.onGetThumbnail("task-1", new ParcelableBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            });
            answer.start(); // the callback arrives on a binder thread while this call is still returning
            try {
                answer.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "task-1";
        }

        @Override
        public void registerThumbnailCallback(IOplusDocThumbnailCallback callback) {
            this.callback = callback;
        }

        @Override
        public void unRegisterThumbnailCallback(IOplusDocThumbnailCallback callback) {
        }

        @Override
        public void cancelTask(List<String> tasks) {
        }
    }

    /** Registers the document app's thumbnail service, answered by the given reader; returns its name. */
    private ComponentName bindThumbnailService(IOplusDocThumbnailReader.Stub reader) {
        ComponentName exporter = new ComponentName("andes.oplus.documentsreader", "andes.oplus.documentsreader.ThumbnailService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(exporter);
        pm.addIntentFilterForService(exporter, new IntentFilter("andes.oplus.documentsreader.GET_THUMBNAIL"));
        shadowOf(app).setComponentNameAndServiceForBindService(exporter, reader);
        return exporter;
    }

    @Test
    public void documentThumbnailSentBeforeTheLoadCallReturnsReachesTheCaller() throws Exception {
        bindThumbnailService(new CachedThumbnailReader());

        List<LoadResultCode> results = new CopyOnWriteArrayList<>();
        new FileThumbnailLoader().load(app, Uri.fromFile(new File("/sdcard/Documents/plan.pdf")), true, (code, bitmap) -> {
            results.add(code);
            return Unit.INSTANCE;
        });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the loader's 3 s timeout runs on this clock
            Thread.sleep(50);
        }
        assertEquals(List.of(LoadResultCode.SUCCESS), results);
    }

    /** The full query compares a note without an update time with the index, rather than failing on it. */
    @Test
    public void fullQueryComparesANoteWithoutAnUpdateTime() throws Exception {
        Robolectric.setupContentProvider(UntimedNoteProvider.class, "com.coloros.note.notesprovider");
        String note = "com.coloros.note#note";
        int resId = ConfigManager.getInstance().getResourceId(note);
        assertTrue(new IndexWriter(resId).addRecords(
                DataCollectorFactory.getDataCollectorForWork(note, "initWork", null).collect().getRecords(), true, false));
        // indexed and unchanged since: nothing new or changed
        DataSet<?> found = DataCollectorFactory.getDataCollectorForWork(note, "fullQueryWork", null).collect();
        assertNull(found.getRecords());
        assertNull(found.getFilteredRecords());
    }

    @Test
    public void documentThumbnailLoaderLoadsAgainAfterItsRelease() throws Exception {
        bindThumbnailService(new CachedThumbnailReader());

        OplusDocThumbnailLoader loader = new OplusDocThumbnailLoader.Builder(app).build();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        for (int load = 1; load <= 2; load++) {
            loader.loadThumbnail(Uri.fromFile(new File("/sdcard/Documents/plan.pdf")), 300, 300, true, result -> {
                loader.release(); // released after each result, the next load on the same loader binds again
                codes.add(result.getErrorCode());
            });
            for (int i = 0; i < 100 && codes.size() < load; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
        assertEquals(List.of(0, 0), codes);
    }

    @Test
    public void documentThumbnailPendingWhenTheServiceDiesFails() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        ComponentName exporter = bindThumbnailService(new CachedThumbnailReader() {
            @Override
            public String loadThumbnail(Uri docUri, int width, int height, boolean onlyCache) {
                loading.countDown(); // the load starts and its answer never comes
                return "task-2";
            }
        });

        List<Integer> codes = new CopyOnWriteArrayList<>();
        new OplusDocThumbnailLoader.Builder(app).build().loadThumbnail(
                Uri.fromFile(new File("/sdcard/Documents/plan.pdf")), 300, 300, true, result -> codes.add(result.getErrorCode()));
        shadowOf(Looper.getMainLooper()).idle(); // connected: the load is sent from the loader's thread
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(exporter); // the document app's process dies
        assertEquals(List.of(2002), codes);
    }

    @Test
    public void repeatedlyFailingWorkFlagsItsIndexForRebuild() throws Exception {
        // a work left queued for a method the resource's work config no longer has: it fails on its input
        Data input = new Data.Builder().putInt("resourceId", ConfigManager.getInstance().getResourceId(NOTE))
                .putString("method", "retiredMethod").putString("workName", "initWork").build();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        for (int i = 0; i < 3; i++) {
            assertFalse(ConfigUtils.getRebuildIndexFlag(NOTE));
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GeneralOneTimeWorker.class).setInputData(input).build();
            WorkManager.getInstance(app).enqueue(request).getResult().get();
            new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                    new StartStopToken(new WorkGenerationalId(request.getId().toString(), 0)), null);
            assertEquals(WorkInfo.State.FAILED, awaitFinished(WorkManager.getInstance(app).getWorkInfoById(request.getId()).get()));
        }
        // the third failure in a row asks for the index to be rebuilt
        assertTrue(ConfigUtils.getRebuildIndexFlag(NOTE));
    }

    @Test
    public void workOfANameTheConfigLacksFailsWithItsOwnErrorAndEndsTheRun() throws Exception {
        // a create-index run tracking a note work that was queued under a name the work config no longer has
        WorkStatusMonitor.setValidResources(List.of(NOTE));
        WorkStatusMonitor.updateWorkStatus(NOTE, "retiredWork", WorkStatusMonitor.WorkStatus.ADD);
        Data input = new Data.Builder().putInt("resourceId", ConfigManager.getInstance().getResourceId(NOTE))
                .putString("method", "initResource").putString("workName", "retiredWork").build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GeneralOneTimeWorker.class).setInputData(input).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                new StartStopToken(new WorkGenerationalId(request.getId().toString(), 0)), null);
        assertEquals(WorkInfo.State.FAILED, awaitFinished(WorkManager.getInstance(app).getWorkInfoById(request.getId()).get()));
        // the worker's own error reaches WorkManager, and the run no longer counts the work as running
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable instanceof OperationCanceledException
                && log.throwable.getMessage().startsWith("work is null!")));
        assertTrue(WorkStatusMonitor.isAllWorkFinished());
        assertFalse(WorkStatusMonitor.isWorking());
    }

    /** Installs an app with a launcher activity, as the package manager knows it after an install. */
    private void installLauncherApp(String pkg) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Gives an app's launcher activity its label, as the launcher shows it (set by an install, changed by an update). */
    private void labelLauncherApp(String pkg, String label) throws Exception {
        ActivityInfo main = app.getPackageManager().getActivityInfo(new ComponentName(pkg, pkg + ".MainActivity"), 0);
        main.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
    }

    /** Starts the queued works of a resource tagged so as the job scheduler would, each chained one after the one before, and waits for them. */
    private void runQueuedWorks(String resource, String tag, int count) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        int started = 0;
        for (boolean queued = true; queued; ) {
            queued = false;
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(resource).get()) {
                if (work.getState() == WorkInfo.State.ENQUEUED && work.getTags().contains(tag)) {
                    new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                            new StartStopToken(new WorkGenerationalId(work.getId().toString(), 0)), null);
                    assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(work));
                    started++;
                    queued = true;
                }
            }
        }
        assertEquals(count, started);
    }

    /** The app's daily job (DailyTaskService) as the job scheduler starts it while the phone charges. */
    private void runDailyJob() throws Exception {
        DailyTaskService service = Robolectric.setupService(DailyTaskService.class);
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    @Config(shadows = ShadowAllFilesAccess.class)
    public void dailyTaskFindsTheStoredAppsAndAttachments() throws Exception {
        installLauncherApp("com.example.mail");
        installLauncherApp("com.example.maps");
        labelLauncherApp("com.example.mail", "Mail");
        labelLauncherApp("com.example.maps", "Maps");
        String attachments = "com.coloros.note#attachment";
        String[] columns = {"attachment_id", "local_id", "attachment_type", "file_uri", "filename", "title", "content",
                "update_time", "file_offset_in_note_text"};
        Object[] receipt = {"att-1a", "note-1", 0, "content://com.coloros.note.file/att-1a.png", "receipt.png", "Receipt",
                "", 1000L, 12};
        Object[] shelf = {"att-1b", "note-1", 0, "content://com.coloros.note.file/att-1b.png", "shelf.png", "Shelf",
                "", 1100L, 40};
        Object[] memo = {"att-2a", "note-2", 1, "content://com.coloros.note.file/att-2a.m4a", "memo.m4a", "Voice memo",
                "", 2000L, -1};
        CollectResourcesTest.TableProvider notesApp = Robolectric.setupContentProvider(
                CollectResourcesTest.TableProvider.class, "com.coloros.note.notesprovider")
                .table("attachment", columns, receipt, shelf, memo);
        for (String resource : List.of("localApp", attachments)) {
            Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", resource, new Bundle());
            assertEquals(0, reply.getInt("code"));
        }
        runQueuedWorks("localApp", "initWork", 1);
        runQueuedWorks(attachments, NoteAttachmentOneTimeWorker.class.getName(), 3);
        // the engine's index outlives a test (one engine a process), so an earlier test's index may be there and
        // initResource leave it: a first night (its re-query and rearrange) brings it to this phone's apps
        runDailyJob();
        runQueuedWorks("localApp", LocalAppOneTimeWorker.class.getName(), 2);
        runQueuedWorks(attachments, NoteAttachmentOneTimeWorker.class.getName(), 4);
        int apps = ConfigManager.getInstance().getResourceId("localApp");
        int attachmentsId = ConfigManager.getInstance().getResourceId(attachments);

        IndexConfig appConfig = ConfigManager.getInstance().getIndexConfig(apps);
        short appName = (short) appConfig.getStoreFieldId("app_name");
        long mailChecksum = DatabaseManager.getInstance().getLongIds(apps, new String[]{"com.example.mail"}, -1L)[0];

        // by the next night an app was installed, the maps app renamed by its update and the voice memo renamed
        installLauncherApp("com.example.app");
        labelLauncherApp("com.example.maps", "Atlas");
        notesApp.table("attachment", columns, receipt, shelf, new Object[]{"att-2a", "note-2", 1,
                "content://com.coloros.note.file/att-2a.m4a", "memo.m4a", "Standup memo", "", 3000L, -1});
        runDailyJob();
        runQueuedWorks("localApp", "fullQueryWork", 1);
        // the full query, its transform and thumbnail works, and the rearrange work the daily task queues
        runQueuedWorks(attachments, NoteAttachmentOneTimeWorker.class.getName(), 4);

        // each stored item found again: the new app added, the renamed attachment replaced, no second copy
        assertEquals(3, DatabaseManager.getInstance().getCountExcluding(apps, true));
        assertNotNull(DatabaseManager.getInstance().getMetaRecordByName(apps, "com.example.app"));
        assertEquals("Atlas", DatabaseManager.getInstance().getMetaRecordByName(apps, "com.example.maps").getFieldValue(appName));
        // the unchanged app keeps its checksum: its name is what it is checked by
        assertEquals("Mail", DatabaseManager.getInstance().getMetaRecordByName(apps, "com.example.mail").getFieldValue(appName));
        assertEquals(mailChecksum, DatabaseManager.getInstance().getLongIds(apps, new String[]{"com.example.mail"}, -1L)[0]);
        // the quick-search box finds the renamed app by its new name
        PackageInfo qsb = new PackageInfo();
        qsb.packageName = "com.heytap.quicksearchbox";
        qsb.applicationInfo = new ApplicationInfo();
        qsb.applicationInfo.packageName = qsb.packageName;
        qsb.applicationInfo.uid = Process.myUid();
        shadowOf(app.getPackageManager()).installPackage(qsb);
        SearchProvider search = SearchProviderTest.asCaller(
                Robolectric.setupContentProvider(SearchProvider.class, "com.oplus.oss.provider.SearchProvider"), qsb.packageName);
        Uri searchUri = Uri.parse("content://com.oplus.oss.provider.SearchProvider/search");
        assertEquals(List.of("Atlas"), SearchProviderTest.titles(search.query(searchUri, null, SearchProviderTest.request("localApp", "Atlas"), null)));
        // part of the name: matched in the stored app name alone (LocalAppLikeRecallStrategy)
        assertEquals(List.of("Atlas"), SearchProviderTest.titles(search.query(searchUri, null, SearchProviderTest.request("localApp", "tla"), null)));
        assertEquals(3, DatabaseManager.getInstance().getCountExcluding(attachmentsId, true));
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(attachmentsId);
        assertEquals("Standup memo", DatabaseManager.getInstance().getMetaRecordByName(attachmentsId, "att-2a")
                .getFieldValue((short) config.getStoreFieldId("title")));
    }

    /** A package event as the system sends it, twice: DaemonReceiver forwards a burst as one onReceive after 20 s. */
    private void sendPackageEvent(String action, String pkg) {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        intent.putExtra(Intent.EXTRA_UID, 10100);
        new DaemonReceiver().onReceive(app, intent);
        new DaemonReceiver().onReceive(app, intent);
        shadowOf(DaemonHandler.getInstance().getLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void packageEventReachesTheListeningResource() throws Exception {
        installLauncherApp("com.example.mail");
        installLauncherApp("com.example.maps");
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", "localApp", new Bundle());
        assertEquals(0, reply.getInt("code"));
        runQueuedWorks("localApp", "initWork", 1);
        int resId = ConfigManager.getInstance().getResourceId("localApp");
        assertEquals(2, DatabaseManager.getInstance().getCountExcluding(resId, true));

        installLauncherApp("com.example.app");
        sendPackageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.app");
        // only the listening resource gets the work
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("settings").get().isEmpty());
        runQueuedWorks("localApp", "onReceiveWork", 1);
        assertEquals(3, DatabaseManager.getInstance().getCountExcluding(resId, true));
        assertNotNull(DatabaseManager.getInstance().getMetaRecordByName(resId, "com.example.app"));

        shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        sendPackageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        runQueuedWorks("localApp", "onReceiveWork", 1);
        assertEquals(2, DatabaseManager.getInstance().getCountExcluding(resId, true));
        assertNull(DatabaseManager.getInstance().getMetaRecordByName(resId, "com.example.mail"));
    }
}
