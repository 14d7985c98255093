package com.oplus.oss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.AttributionSource;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;

import com.oplus.oss.bussiness.aimemory.AIMemoryIndexTest;
import com.oplus.oss.bussiness.framework.CollectResourcesTest;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils2;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.server.impl.provider.BusinessProvider;
import com.oplus.oss.service.ShadowAiAskDevice;
import com.oplus.oss.service.ShadowAllFilesAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the assistant asks BusinessProvider (com.oplus.dmp.server) through the binder, with its own package:
 * a structured (MixSearchRequest, apiVersion 5) search over the bills the memory app donated, a mix search over
 * the calendar's todos, and a batch query analysis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAllFilesAccess.class, ShadowAiAskDevice.class})
public class StructuredSearchTest {
    private static final String CALLER = "com.heytap.speechassist";
    private static final int CALLER_UID = 10123;

    private Application app;
    private BusinessProvider provider;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils2.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // the phone's apps: the caller, the memory app, and the agent service outside callers are served with
        List<String> apps = List.of(CALLER, "com.oplus.aimemory", "com.oplus.metis");
        for (int i = 0; i < apps.size(); i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps.get(i);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = apps.get(i);
            info.applicationInfo.uid = CALLER_UID + i;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        provider = Robolectric.setupContentProvider(BusinessProvider.class, "com.oplus.dmp.server");
    }

    /** The caller's identity, as the binder carries it into the provider. */
    private AttributionSource caller() {
        ShadowBinder.setCallingUid(CALLER_UID);
        return new AttributionSource.Builder(CALLER_UID).setPackageName(CALLER).build();
    }

    /** The memory app's provider with two more bills: rides of the transport category whose texts never say taxi. */
    public static class RideBillsProvider extends AIMemoryIndexTest.MemoryAppProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            Cursor bills = super.query(uri, projection, selection, args, sortOrder);
            if (!"billsDonate_Bills".equals(uri.getLastPathSegment())) {
                return bills;
            }
            MatrixCursor rides = new MatrixCursor(bills.getColumnNames());
            rides.addRow(new Object[]{"ride-1", "首汽约车", "行程", "20.00", "交通", "去公司", 1_700_300_000_000L,
                    "expenses", "0", null});
            rides.addRow(new Object[]{"ride-2", "T3出行", "行程", "26.00", "交通", "去公园", 1_700_400_000_000L,
                    "expenses", "0", null});
            return new MergeCursor(new Cursor[]{bills, rides});
        }
    }

    @Test
    public void billRequestFindsTheIndexedBills() throws Exception {
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(RideBillsProvider.class, "com.oplus.aimemory");
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.BILLS);

        JSONObject request = new JSONObject().put("index", AIMemoryIndexTest.BILLS).put("originQuery", "打车花了多少钱")
                .put("type", "ai").put("topK", 10);
        Set<String> texts = new TreeSet<>();
        // the two taxi rides by their texts and the two rides of the transport category, not the fruit
        assertEquals(ids("bill-7f3a", "bill-9c01", "ride-1", "ride-2"), search(request, texts));
        assertTrue(texts.toString(), texts.containsAll(Set.of("打车去机场", "打车回家")));

        // the assistant's structured question: what taxis cost, the bills of the transport category
        JSONObject details = new JSONObject().put("queryType", "Bill").put("category", new JSONArray().put("交通"));
        request.put("structuredRequestInfo", new JSONObject().put("queryType", "Bill")
                .put("billRequestDetails", details.toString()));
        assertEquals(ids("bill-7f3a", "bill-9c01", "ride-1", "ride-2"), search(request, new TreeSet<>()));
    }

    /** The bills a structured (generated, apiVersion 5) request finds, the chunk texts they come with into texts. */
    private Set<Integer> search(JSONObject request, Set<String> texts) throws Exception {
        Bundle args = new Bundle();
        args.putInt("apiVersion", 5);
        args.putString("requestType", "MixSearchRequest");
        args.putString("queryType", "Bill");
        args.putString("request", request.toString());
        Set<Integer> found = new TreeSet<>();
        try (Cursor cursor = provider.getIContentProvider().query(caller(),
                Uri.parse("content://com.oplus.dmp.server/search"), null, args, null)) {
            assertNotNull("no result", cursor);
            while (cursor.moveToNext()) {
                assertEquals(AIMemoryIndexTest.BILLS, cursor.getString(cursor.getColumnIndexOrThrow("resource")));
                found.add(cursor.getInt(cursor.getColumnIndexOrThrow("docID")));
                texts.add(cursor.getString(cursor.getColumnIndexOrThrow("chunkText")));
            }
        }
        return found;
    }

    /** The docIDs the index gave the bills of these ids. */
    private static Set<Integer> ids(String... billIds) {
        int resId = ConfigManager.getInstance().getResourceId(AIMemoryIndexTest.BILLS);
        Set<Integer> ids = new TreeSet<>();
        for (int id : DatabaseManager.getInstance().getIdsByNames(resId, List.of(billIds))) {
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void collectionRequestReturnsTheMemoriesOfTheCollection() throws Exception {
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(AIMemoryIndexTest.MemoryAppProvider.class, "com.oplus.aimemory");
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.MEMORY);
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.COLLECTIONS);

        JSONObject request = new JSONObject().put("index", AIMemoryIndexTest.MEMORY).put("originQuery", "旅行和出行记录")
                .put("type", "ai").put("topK", 10)
                .put("structuredRequestInfo", new JSONObject().put("queryType", "Collection").put("collectionName", "旅行"));
        Bundle args = new Bundle();
        args.putInt("apiVersion", 5);
        args.putString("requestType", "MixSearchRequest");
        args.putString("queryType", "Collection");
        args.putString("request", request.toString());
        Set<Integer> found = new TreeSet<>();
        try (Cursor cursor = provider.getIContentProvider().query(caller(),
                Uri.parse("content://com.oplus.dmp.server/search"), null, args, null)) {
            assertNotNull("no result", cursor);
            while (cursor.moveToNext()) {
                assertEquals(AIMemoryIndexTest.MEMORY, cursor.getString(cursor.getColumnIndexOrThrow("resource")));
                found.add(cursor.getInt(cursor.getColumnIndexOrThrow("docID")));
            }
        }
        // the collection's one memory, the trip, not the taxi ride
        int resId = ConfigManager.getInstance().getResourceId(AIMemoryIndexTest.MEMORY);
        int[] trip = DatabaseManager.getInstance().getIdsByNames(resId, List.of("mem-a1"));
        assertEquals(Set.of(trip[0]), found);
    }

    @Test
    public void batchAnalysisAnswersEachQueryAtItsIndex() throws Exception {
        Bundle extras = new Bundle();
        extras.putStringArrayList("queries", new ArrayList<>(List.of("明天下午三点开会", "上周的杭州旅行照片", "发票")));
        Bundle reply = provider.getIContentProvider().call(caller(), "com.oplus.dmp.server", "analyze",
                "query_analyze", extras).getParcelable("data", Bundle.class);
        JSONArray terms = new JSONArray(reply.getString("result"));
        JSONArray times = new JSONArray(reply.getString("time_entity"));
        assertEquals(3, terms.length());
        assertTrue(terms.toString(), terms.getJSONArray(0).toString().contains("开会"));
        assertTrue(terms.toString(), terms.getJSONArray(1).toString().contains("杭州"));
        assertTrue(terms.toString(), terms.getJSONArray(2).toString().contains("发票"));
        // tomorrow afternoon for the first, last week for the second, no time for the third
        assertTrue(times.toString(), times.getJSONArray(0).toString().contains("明天下午"));
        assertTrue(times.toString(), times.getJSONArray(1).toString().contains("上周"));
        assertEquals(times.toString(), 0, times.getJSONArray(2).length());
    }

    @Test
    public void todoSearchRecallsTheUnfinishedTodos() throws Exception {
        // the calendar's tasks (the device's part), indexed through initResource
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        String[] columns = {"_id", "content", "allDay", "star", "rrule", "finish_time", "dtstart", "timezone",
                "update_time", "deleted"};
        Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "com.coloros.calendar")
                .table("serviceEvents", columns,
                        new Object[]{2L, "Renew passport", 0, 0, null, 0L, 1000L, "UTC", 1100L, 0},
                        new Object[]{5L, "Water plants", 0, 1, "FREQ=WEEKLY", 0L, 2000L, "UTC", 2100L, 0},
                        new Object[]{7L, "Pay rent", 0, 0, null, 3500L, 3000L, "UTC", 3600L, 0})
                .table("reminders", new String[]{"task_id", "minutes"}, new Object[]{2, 10});
        AIMemoryIndexTest.index(app, "calendarTodo");

        JSONObject request = new JSONObject().put("index", "calendarTodo").put("originQuery", "todo").put("topK", 10);
        Bundle args = new Bundle();
        args.putInt("apiVersion", 5);
        args.putString("requestType", "MixSearchRequest");
        args.putString("request", request.toString());
        Set<Integer> found = new TreeSet<>();
        // the todo condition (unfinished todos, nearest update time first) is the only recall matching "todo"
        try (Cursor cursor = provider.getIContentProvider().query(caller(),
                Uri.parse("content://com.oplus.dmp.server/search"), null, args, null)) {
            assertNotNull("no result", cursor);
            while (cursor.moveToNext()) {
                found.add(cursor.getInt(cursor.getColumnIndexOrThrow("docID")));
            }
        }
        int resId = ConfigManager.getInstance().getResourceId("calendarTodo");
        Set<Integer> unfinished = new TreeSet<>();
        for (int id : DatabaseManager.getInstance().getIdsByNames(resId, List.of("2", "5"))) {
            unfinished.add(id);
        }
        // the two open tasks, not the finished one
        assertEquals(unfinished, found);
    }
}
