package com.oplus.oss.bussiness.aimemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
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

import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * AI memory's three resources (memories, bills, collections) indexed from the memory app's provider through
 * IndexProvider initResource, the queued work run as the job scheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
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
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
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
