package com.oplus.oss.bussiness.aimemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils2;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.service.DMPBinder;
import com.oplus.oss.service.DMPBinderAiAskTest;
import com.oplus.oss.service.ShadowAiAskDevice;
import com.oplus.oss.service.DMPService;
import com.oplus.oss.service.ShadowAllFilesAccess;
import com.oplus.oss.service.ShadowNotesApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

/**
 * AI memory's three resources (memories, bills, collections) indexed from the memory app's provider through
 * IndexProvider initResource, the queued work run as the job scheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class,
        AIMemoryIndexTest.ShadowMemoryApp.class})
public class AIMemoryIndexTest {
    public static final String MEMORY = "com.oplus.aimemory#donate_AIMemory";
    public static final String BILLS = "com.oplus.aimemory#billsDonate_Bills";
    public static final String COLLECTIONS = "com.oplus.aimemory#collectionDonate_Collection";

    /** The memory app's provider: two memories, three bills, one collection, each known by a string id. */
    public static class MemoryAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            switch (uri.getLastPathSegment()) {
                case "donate_AIMemory" -> {
                    cursor = new MatrixCursor(new String[]{"memoryId", "updateTime", "title", "summary", "dataText",
                            "appName", "createdTime", "titleSummary"});
                    cursor.addRow(new Object[]{"mem-a1", 1000L, "杭州旅行", "西湖边的酒店", "订了西湖边的酒店两晚",
                            "旅行", 900L, "杭州旅行 西湖边的酒店"});
                    cursor.addRow(new Object[]{"mem-b2", 2000L, "打车记录", "去机场的车费", "周五打车去机场",
                            "出行", 1900L, "打车记录 去机场的车费"});
                }
                case "billsDonate_Bills" -> {
                    cursor = new MatrixCursor(new String[]{"billId", "merchantName", "productName", "amount", "category",
                            "detail", "transactionTime", "transactionType", "status", "associateMemoryId"});
                    cursor.addRow(new Object[]{"bill-7f3a", "滴滴出行", "快车", "35.50", "交通出行", "打车去机场",
                            1_700_000_000_000L, "expenses", "0", "mem-b2"});
                    cursor.addRow(new Object[]{"bill-9c01", "曹操出行", "专车", "48.00", "交通出行", "打车回家",
                            1_700_100_000_000L, "expenses", "0", null});
                    cursor.addRow(new Object[]{"bill-0d2e", "盒马鲜生", "水果", "62.80", "购物", "超市买水果",
                            1_700_200_000_000L, "expenses", "0", null});
                }
                case "collectionDonate_Collection" -> {
                    cursor = new MatrixCursor(new String[]{"id", "collectionName", "title", "updateTime", "memoryIds"});
                    cursor.addRow(new Object[]{"col-trip", "旅行", "杭州之行", 3000L, "[\"mem-a1\"]"});
                }
                default -> cursor = null;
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

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils2.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(MemoryAppProvider.class, "com.oplus.aimemory");
    }

    @Test
    public void initResourceIndexesEveryMemoryBillAndCollection() throws Exception {
        index(app, MEMORY);
        index(app, BILLS);
        index(app, COLLECTIONS);

        assertField(MEMORY, 2, "mem-b2", "title", "打车记录");
        assertField(MEMORY, 2, "mem-a1", "dataText", "订了西湖边的酒店两晚");
        assertField(MEMORY, 2, "mem-a1", "createdTime", 900L);
        // the memories are chunked for the AI search once read
        assertEquals(2, ChunkInfoTableAdapter.INSTANCE.getDocCount(ConfigManager.getInstance().getResourceId(MEMORY)));
        assertField(BILLS, 3, "bill-9c01", "merchantName", "曹操出行");
        assertField(BILLS, 3, "bill-7f3a", "amount", "35.50");
        assertField(BILLS, 3, "bill-0d2e", "transactionTime", 1_700_200_000_000L);
        assertField(COLLECTIONS, 1, "col-trip", "memoryIds", "[\"mem-a1\"]");
        assertField(BILLS, 3, "bill-7f3a", "associateMemoryId", "mem-b2");
    }

    /**
     * The memory app, installed on the phone, asks about one of its memories (cited) and one of its bills (answered
     * from the bill and its memory).
     */
    @Test
    public void memoryAppAskAnswersFromItsMemoriesAndBills() throws Exception {
        DMPBinderAiAskTest.userAgrees(app);
        Robolectric.setupContentProvider(YesterdaysBillProvider.class, "com.oplus.aimemory");
        index(app, MEMORY);
        index(app, BILLS);
        // the phone's notes, indexed with their vectors in the background: the AI ask index is ready
        Robolectric.setupContentProvider(DMPBinderAiAskTest.ThreeNotesProvider.class, "com.coloros.note.notesprovider");
        index(app, "com.coloros.note#note");
        Robolectric.buildService(DMPService.class, new Intent().putExtra("workType", "BACKGROUND_WORK")).create()
                .startCommand(0, 1);
        DMPBinderAiAskTest.runQueuedWorks(app);
        DMPBinder binder = new DMPBinder();

        Bundle memory = DMPBinderAiAskTest.completed(DMPBinderAiAskTest.ask(binder, "doAiAsk", "杭州旅行订的酒店在哪", "m1"));
        assertTrue(memory.getString("content"), memory.getString("content").contains("西湖边的酒店"));
        assertEquals(MEMORY, DMPBinderAiAskTest.firstReference(memory).getString("resource"));
        assertEquals("杭州旅行", DMPBinderAiAskTest.firstReference(memory).getString("title"));

        Bundle bill = DMPBinderAiAskTest.completed(DMPBinderAiAskTest.ask(binder, "doAiAsk", "滴滴出行打车花了多少钱", "m2"));
        // answered from the bill together with the summary of the memory it belongs to (its associateMemoryId)
        String content = bill.getString("content");
        assertTrue(content, Arrays.stream(content.split("\n"))
                .anyMatch(line -> line.startsWith("滴滴出行 快车") && line.endsWith("去机场的车费")));
    }

    /** The memory app with a bill of yesterday (a bill question looks at the last 30 days by default). */
    public static class YesterdaysBillProvider extends MemoryAppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!"billsDonate_Bills".equals(uri.getLastPathSegment())) {
                return super.query(uri, projection, selection, args, sortOrder);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"billId", "merchantName", "productName", "amount",
                    "category", "detail", "transactionTime", "transactionType", "status", "associateMemoryId"});
            cursor.addRow(new Object[]{"bill-5e11", "滴滴出行", "快车", "35.50", "交通出行", "打车去机场",
                    System.currentTimeMillis() - 86_400_000L, "expenses", "0", "mem-b2"});
            return cursor;
        }
    }

    /** The phone's memory app (and notes app), installed before the app starts, as on a phone. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowMemoryApp extends ShadowNotesApp {
        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
            if ("com.oplus.aimemory".equals(packageName)) {
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                return info;
            }
            return super.getPackageInfo(packageName, flags);
        }
    }

    private static void assertField(String resource, int count, String id, String field, Object value) {
        int resId = ConfigManager.getInstance().getResourceId(resource);
        assertEquals(count, DatabaseManager.getInstance().getCount(resId));
        FieldStore doc = DatabaseManager.getInstance().getMetaRecordByName(resId, id);
        assertNotNull(id, doc);
        IndexConfig config = ConfigManager.getInstance().getIndexConfig(resId);
        assertEquals(value, doc.getFieldValue((short) config.getStoreFieldId(field)));
    }

    /** initResource for the resource through the index provider, then its queued work run to the end. */
    public static void index(Application app, String resource) throws Exception {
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
        assertEquals(resource, WorkInfo.State.SUCCEEDED, state);
    }
}
