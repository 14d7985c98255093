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
import com.oplus.oss.common.utils.ContextUtils;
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
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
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
        Set<Integer> bills = docIds(AIMemoryIndexTest.BILLS, "bill-7f3a", "bill-9c01", "ride-1", "ride-2");
        assertEquals(bills, search(request, "Bill", AIMemoryIndexTest.BILLS, texts));
        assertTrue(texts.toString(), texts.containsAll(Set.of("打车去机场", "打车回家")));

        // the assistant's structured question: what taxis cost, the bills of the transport category
        JSONObject details = new JSONObject().put("queryType", "Bill").put("category", new JSONArray().put("交通"));
        request.put("structuredRequestInfo", new JSONObject().put("queryType", "Bill")
                .put("billRequestDetails", details.toString()));
        assertEquals(bills, search(request, "Bill", AIMemoryIndexTest.BILLS, null));
    }

    @Test
    public void aiRequestWithoutTopKKeepsTheConfiguredLimit() throws Exception {
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(RideBillsProvider.class, "com.oplus.aimemory");
        AIMemoryIndexTest.index(app, AIMemoryIndexTest.BILLS);

        // no topK in the request: the configured AI search limit applies, so the taxi rides are still answered
        JSONObject request = new JSONObject().put("index", AIMemoryIndexTest.BILLS).put("originQuery", "打车花了多少钱")
                .put("type", "ai");
        assertEquals(docIds(AIMemoryIndexTest.BILLS, "bill-7f3a", "bill-9c01", "ride-1", "ride-2"),
                search(request, "Bill", AIMemoryIndexTest.BILLS, null));
    }

    /**
     * A mix search (MixSearchRequest, apiVersion 5) through the binder, of this query type when given: the docIDs it
     * answers, each of this resource when given, the chunk texts they come with into texts when given.
     */
    private Set<Integer> search(JSONObject request, String queryType, String resource, Set<String> texts)
            throws Exception {
        Bundle args = new Bundle();
        args.putInt("apiVersion", 5);
        args.putString("requestType", "MixSearchRequest");
        if (queryType != null) {
            args.putString("queryType", queryType);
        }
        args.putString("request", request.toString());
        Set<Integer> found = new TreeSet<>();
        try (Cursor cursor = provider.getIContentProvider().query(caller(),
                Uri.parse("content://com.oplus.dmp.server/search"), null, args, null)) {
            assertNotNull(request + ": no result", cursor);
            while (cursor.moveToNext()) {
                if (resource != null) {
                    assertEquals(resource, cursor.getString(cursor.getColumnIndexOrThrow("resource")));
                }
                found.add(cursor.getInt(cursor.getColumnIndexOrThrow("docID")));
                if (texts != null) {
                    texts.add(cursor.getString(cursor.getColumnIndexOrThrow("chunkText")));
                }
            }
        }
        return found;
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
        // the collection's one memory, the trip, not the taxi ride
        assertEquals(docIds(AIMemoryIndexTest.MEMORY, "mem-a1"),
                search(request, "Collection", AIMemoryIndexTest.MEMORY, null));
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
    public void todoSearchRecallsByStatusAndRepeatRule() throws Exception {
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

        // the todo condition (status first, then the repeat rule) is the only recall matching these queries
        assertEquals(docIds("calendarTodo", "2", "5"), search("calendarTodo", "未完成的待办"));
        assertEquals(docIds("calendarTodo", "7"), search("calendarTodo", "已完成的待办"));
        assertEquals(docIds("calendarTodo", "5"), search("calendarTodo", "重复的待办"));
        assertEquals(docIds("calendarTodo", "2", "7"), search("calendarTodo", "不重复的待办"));
    }

    @Test
    public void calendarSearchRecallsByRepeatRule() throws Exception {
        // the calendar's events (the device's part): tomorrow's dentist, a cancelled piano lesson, a weekly yoga class
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        long now = System.currentTimeMillis();
        long day = 24 * 3600_000L;
        String[] columns = {"_id", "duration", "allDay", "dtstart", "dtend", "deleted", "calendar_displayName",
                "calendar_id", "title", "description", "eventTimezone", "eventLocation", "rrule", "mutators",
                "eventStatus", "original_id", "lastDate", "exdate"};
        Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "com.android.calendar")
                .table("events", columns,
                        new Object[]{4, null, 0, now + day, now + day + 3600_000L, 0, "local account", 1L,
                                "Dentist appointment", "", "UTC", "Main street 5", null, null, 1, null,
                                now + day + 3600_000L, null},
                        new Object[]{8, null, 0, now + day, now + day + 3600_000L, 0, "local account", 1L,
                                "Piano lesson", "", "UTC", "Music school", null, null, 2, null,
                                now + day + 3600_000L, null},
                        new Object[]{9, null, 0, now - 7 * day, now - 7 * day + 3600_000L, 0, "local account", 1L,
                                "Yoga class", "", "UTC", "Gym", "FREQ=WEEKLY", null, 1, null, now + 30 * day, null})
                .table("reminders", new String[]{"_id", "event_id", "minutes"})
                .table("calendars", new String[]{"_id", "ownerAccount"}, new Object[]{1L, "local"})
                .table("extendedproperties", new String[]{"event_id", "name", "value"});
        AIMemoryIndexTest.index(app, "calendar");

        // a repeat word asks for the active series; a plain question and a one-time one find the dentist only
        assertEquals(docIds("calendar", "9"), search("calendar", "每周的日程"));
        assertEquals(docIds("calendar", "4"), search("calendar", "不重复的日程"));
        assertEquals(docIds("calendar", "4"), search("calendar", "Dentist appointment"));
    }

    /** A mix search over this index through the binder: the docIDs it answers. */
    private Set<Integer> search(String index, String query) throws Exception {
        return search(new JSONObject().put("index", index).put("originQuery", query).put("topK", 10), null, null, null);
    }

    /** The docIDs of this resource's items with these ids. */
    private static Set<Integer> docIds(String resource, String... ids) {
        int resId = ConfigManager.getInstance().getResourceId(resource);
        Set<Integer> docIds = new TreeSet<>();
        for (int id : DatabaseManager.getInstance().getIdsByNames(resId, List.of(ids))) {
            docIds.add(id);
        }
        return docIds;
    }
}
