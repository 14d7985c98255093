package com.oplus.oss.bussiness.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.service.ShadowAiAskDevice;
import com.oplus.oss.service.ShadowAllFilesAccess;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each configured resource collected through IndexProvider initResource from its source app's provider
 * (the device's part: the source apps' tables, granted permissions, all-files access, AI ask on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAiAskDevice.class, ShadowAllFilesAccess.class})
public class CollectResourcesTest {
    /** A source app's provider: one table per path, the same rows whatever the query asks. */
    public static class TableProvider extends ContentProvider {
        private final Map<String, Object[][]> tables = new HashMap<>();

        public TableProvider table(String path, String[] columns, Object[]... rows) {
            Object[][] table = new Object[rows.length + 1][];
            table[0] = columns;
            System.arraycopy(rows, 0, table, 1, rows.length);
            tables.put(path, table);
            return this;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/|/$", "");
            Object[][] table = tables.get(path);
            if (table == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
            for (int i = 1; i < table.length; i++) {
                cursor.addRow(table[i]);
            }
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
    }

    private TableProvider source(String authority) {
        return Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    /** initResource, then the queued work run as the job scheduler runs it; answers the resource's id. */
    private int index(String resource) throws Exception {
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource",
                resource, new Bundle());
        assertEquals(0, reply.getInt("code"));
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(resource).get();
        assertEquals(1, works.size());
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                new StartStopToken(new WorkGenerationalId(works.get(0).getId().toString(), 0)), null);
        WorkInfo.State state = works.get(0).getState();
        for (int i = 0; i < 100 && !state.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            state = WorkManager.getInstance(app).getWorkInfoById(works.get(0).getId()).get().getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        return ConfigManager.getInstance().getResourceId(resource);
    }

    private static Object field(int resId, String identification, String field) {
        FieldStore record = DatabaseManager.getInstance().getMetaRecordByName(resId, identification);
        return record.getFieldValue((short) ConfigManager.getInstance().getIndexConfig(resId).getStoreFieldId(field));
    }

    @Test
    public void fileIndexesTheMediaStoreFiles() throws Exception {
        String plan = write("plan.txt", "quarterly budget plan");
        String notes = write("notes.txt", "meeting notes");
        String beach = write("beach.jpg", "jpeg");
        String[] columns = {"_id", "_data", "_display_name", "date_modified", "_size", "media_type"};
        source("media").table("external/file", columns,
                new Object[]{1, plan, "plan.txt", 1000L, 21L, 6},
                new Object[]{2, notes, "notes.txt", 2000L, 13L, 6},
                new Object[]{3, beach, "beach.jpg", 3000L, 4L, 1});
        int resId = index("file");
        assertEquals(3, DatabaseManager.getInstance().getCount(resId));
        assertEquals("plan.txt", field(resId, "1", "title"));
        assertEquals(beach, field(resId, "3", "absolutePath"));
        assertEquals(13L, field(resId, "2", "size"));
        // documents keep their content, other media types not
        assertEquals(1, field(resId, "2", "supportContent"));
        assertEquals(0, field(resId, "3", "supportContent"));
    }

    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    @Test
    public void galleryIndexesTheImages() throws Exception {
        String[] columns = {"_id", "_data", "title", "date_modified", "_size", "media_type", "bucket_display_name"};
        source("media").table("external/images/media", columns,
                new Object[]{7, "/storage/emulated/0/DCIM/sea.jpg", "sea", 1000L, 100L, 1, "Camera"},
                new Object[]{9, "/storage/emulated/0/DCIM/hill.jpg", "hill", 2000L, 200L, 1, "Camera"});
        int resId = index("gallery");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("hill", field(resId, "9", "title"));
        assertEquals("/storage/emulated/0/DCIM/sea.jpg", field(resId, "7", "absolutePath"));
    }

    @Test
    public void settingsIndexesTheSearchableEntries() throws Exception {
        String[] columns = {"data_key_reference", "data_title", "data_summary_on", "intent_action",
                "intent_target_package", "locale", "screen_title"};
        source("com.android.settings.intelligence.OplusSearchProvider").table("", columns,
                new Object[]{"wifi_settings", "Wi-Fi", "Connect to networks", "android.settings.WIFI_SETTINGS",
                        "com.android.settings", "en", "Network"},
                new Object[]{"bluetooth_settings", "Bluetooth", "Pair devices", "android.settings.BLUETOOTH_SETTINGS",
                        "com.android.settings", "en", "Connections"});
        int resId = index("settings");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("Bluetooth", field(resId, "bluetooth_settings", "title"));
        assertEquals("Connect to networks", field(resId, "wifi_settings", "summary"));
    }

    @Test
    public void noteTodoIndexesTheTodos() throws Exception {
        String[] columns = {"local_id", "update_time", "content", "alarm_time", "finish_time", "repeat_rule", "status"};
        source("com.oneplus.note.notesprovider").table("todo", columns,
                new Object[]{"a1b2-c3", 1000L, "buy milk", 5000L, 0L, null, 0},
                new Object[]{"d4e5-f6", 2000L, "call the bank", 6000L, 7000L, null, 1});
        int resId = index("com.oneplus.note#todo");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("call the bank", field(resId, "d4e5-f6", "content"));
        assertEquals(5000L, field(resId, "a1b2-c3", "alarm_time"));
    }

    @Test
    public void thirdAppFilesIndexesTheFileManagersFiles() throws Exception {
        String[] columns = {"absolutePath", "lastModified", "title"};
        source("com.coloros.filemanager.thirdappfile").table("file", columns,
                new Object[]{"/storage/emulated/0/Download/WeChat/menu.docx", 1000L, "menu.docx"},
                new Object[]{"/storage/emulated/0/Download/QQ/notes.pdf", 2000L, "notes.pdf"});
        int resId = index("com.coloros.filemanager#third_app_file");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("notes.pdf", field(resId, "/storage/emulated/0/Download/QQ/notes.pdf", "title"));
    }

    @Test
    public void calendarIndexesTheEvents() throws Exception {
        String[] columns = {"_id", "duration", "allDay", "dtstart", "dtend", "deleted", "calendar_displayName",
                "calendar_id", "title", "description", "eventTimezone", "eventLocation", "rrule", "mutators",
                "eventStatus", "original_id", "lastDate", "exdate"};
        source("com.android.calendar")
                .table("events", columns,
                        new Object[]{4, null, 0, 1000L, 2000L, 0, "Local", 1L, "Dentist", "check-up", "UTC",
                                "Main street", null, null, 1, null, 2000L, null},
                        new Object[]{6, null, 0, 3000L, 4000L, 0, "Local", 1L, "Team lunch", "", "UTC",
                                "Canteen", null, null, 1, null, 4000L, null})
                .table("reminders", new String[]{"_id", "event_id", "minutes"}, new Object[]{1L, 4, 15},
                        new Object[]{2L, 4, 60})
                .table("calendars", new String[]{"_id", "ownerAccount"}, new Object[]{1L, "local"})
                .table("extendedproperties", new String[]{"event_id", "name", "value"});
        int resId = index("calendar");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("Dentist", field(resId, "4", "name"));
        assertEquals("Canteen", field(resId, "6", "location"));
        assertEquals(3000L, field(resId, "6", "startTime"));
    }

    @Test
    public void calendarTodoIndexesTheTasks() throws Exception {
        String[] columns = {"_id", "content", "allDay", "star", "rrule", "finish_time", "dtstart", "timezone",
                "update_time", "deleted"};
        source("com.coloros.calendar")
                .table("serviceEvents", columns,
                        new Object[]{2L, "Renew passport", 0, 0, null, 0L, 1000L, "UTC", 1100L, 0},
                        new Object[]{5L, "Water plants", 0, 1, "FREQ=WEEKLY", 0L, 2000L, "UTC", 2100L, 0})
                .table("reminders", new String[]{"task_id", "minutes"}, new Object[]{2, 10});
        int resId = index("calendarTodo");
        assertEquals(2, DatabaseManager.getInstance().getCount(resId));
        assertEquals("Water plants", field(resId, "5", "title"));
        assertEquals("FREQ=WEEKLY", field(resId, "5", "repeat_rule"));
        assertEquals(1000L, field(resId, "2", "start_time"));
        // the fields the todo search and the AI ask read, the reminders merged in from their own table
        assertEquals("Water plants", field(resId, "5", "content"));
        assertEquals("FREQ=WEEKLY", field(resId, "5", "rrule"));
        assertEquals(2100L, field(resId, "5", "update_time"));
        assertEquals("10", field(resId, "2", "remindTimes"));
    }

    @Test
    public void unknownResourceIsRefused() {
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource",
                "no_such_resource", new Bundle());
        assertEquals(2, reply.getInt("code"));
    }
}
