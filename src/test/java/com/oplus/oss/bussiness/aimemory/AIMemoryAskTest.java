package com.oplus.oss.bussiness.aimemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;

import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.service.DMPBinder;
import com.oplus.oss.service.DMPBinderAiAskTest;
import com.oplus.oss.service.DMPService;
import com.oplus.oss.service.ShadowAiAskDevice;
import com.oplus.oss.service.ShadowAllFilesAccess;
import com.oplus.oss.service.ShadowNotesApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * AI ask from the memory app over its own memories and bills (a JVM of its own: the app caches which AI ask
 * resources are installed at first use).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class,
        AIMemoryAskTest.ShadowMemoryApp.class})
public class AIMemoryAskTest {
    /**
     * The memory app, installed on the phone, asks about one of its memories (cited) and one of its bills (a question
     * of spending: answered in the bill Q&A flow from the bill and its memory, citing the bill).
     */
    @Test
    public void memoryAppAskAnswersFromItsMemoriesAndBills() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        DMPBinderAiAskTest.userAgrees(app);
        Robolectric.setupContentProvider(YesterdaysBillProvider.class, "com.oplus.aimemory");
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.MEMORY);
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.BILLS);
        // the phone's notes, indexed with their vectors in the background: the AI ask index is ready
        Robolectric.setupContentProvider(DMPBinderAiAskTest.ThreeNotesProvider.class, "com.coloros.note.notesprovider");
        AIMemoryIndexTest.index(app, "com.coloros.note#note");
        Robolectric.buildService(DMPService.class, new Intent().putExtra("workType", "BACKGROUND_WORK")).create()
                .startCommand(0, 1);
        DMPBinderAiAskTest.runQueuedWorks(app);
        DMPBinder binder = new DMPBinder();

        Bundle memory = DMPBinderAiAskTest.completed(DMPBinderAiAskTest.ask(binder, "doAiAsk", "杭州旅行订的酒店在哪", "m1"));
        assertTrue(memory.getString("content"), memory.getString("content").contains("西湖边的酒店"));
        assertEquals(AIMemoryIndexTest.MEMORY, DMPBinderAiAskTest.firstReference(memory).getString("resource"));
        assertEquals("杭州旅行", DMPBinderAiAskTest.firstReference(memory).getString("title"));

        Bundle bill = DMPBinderAiAskTest.completed(DMPBinderAiAskTest.ask(binder, "doAiAsk", "滴滴出行打车花了多少钱", "m2"));
        // answered from the bill together with the summary of the memory it belongs to (its associateMemoryId)
        String content = bill.getString("content");
        assertTrue(content, Arrays.stream(content.split("\n"))
                .anyMatch(line -> line.startsWith("滴滴出行 快车") && line.endsWith("去机场的车费")));
        // the bill question takes the bill Q&A flow, which cites the bill
        assertEquals(AIMemoryIndexTest.BILLS, DMPBinderAiAskTest.firstReference(bill).getString("resource"));
        assertEquals("bill-5e11", DMPBinderAiAskTest.firstReference(bill).getString("billId"));
    }

    /** The memory app with a bill of yesterday (a bill question looks at the last 30 days by default). */
    public static class YesterdaysBillProvider extends AIMemoryIndexTest.MemoryAppProvider {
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
        @Override
        protected boolean installedBeforeStart(String packageName) {
            return "com.oplus.aimemory".equals(packageName) || super.installedBeforeStart(packageName);
        }
    }

}
