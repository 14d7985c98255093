package com.oplus.oss.service;

import static com.oplus.oss.service.DMPBinderAiAskTest.analyseNow;
import static com.oplus.oss.service.DMPBinderAiAskTest.ask;
import static com.oplus.oss.service.DMPBinderAiAskTest.completed;
import static com.oplus.oss.service.DMPBinderAiAskTest.firstReference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Bundle;

import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.bussiness.framework.CollectResourcesTest;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.initialization.AppInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * AI Ask over the calendar through the service's binder, from a caller other than the AI memory app
 * (com.oplus.metis, installed) with its access flags; the calendar's events and the notes as the device has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class,
        DMPBinderAiAskCalendarTest.ShadowCalendarApp.class})
public class DMPBinderAiAskCalendarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The phone's calendar and gallery apps installed before the app starts, beside the notes app. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowCalendarApp extends ShadowNotesApp {
        @Override
        protected boolean installedBeforeStart(String packageName) {
            return "com.coloros.calendar".equals(packageName) || "com.coloros.gallery3d".equals(packageName)
                    || super.installedBeforeStart(packageName);
        }
    }

    /** The ask of com.oplus.metis over notes, files, the calendar and the gallery. */
    private static Bundle fromMetis(String query, String queryId) {
        Bundle bundle = DMPBinderAiAskTest.request(query, queryId);
        bundle.putString("caller", "com.oplus.metis");
        bundle.getBundle("queryParams").putBoolean("calendarAccess", true);
        bundle.getBundle("queryParams").putBoolean("pictureAccess", true);
        return bundle;
    }

    /** The calendar events a reply cites, by name. */
    private static List<String> citedEvents(Bundle reply) throws Exception {
        JSONArray docs = new JSONObject(reply.getString("docInfo")).getJSONArray("docInfo");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++) {
            if ("calendar".equals(docs.getJSONObject(i).getString("resource"))) {
                names.add(docs.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    /**
     * An ask about an event cites it, and so does an ask of its day ("明天有什么安排"); an ask only a cancelled event matches (no calendar hit) completes citing
     * no event; a note ask keeps working with the calendar on; an ask about a picture by its text (its ocr, which the ask searches in the gallery) cites the picture; an event deleted in the
     * calendar app but still in the index is cited no more.
     */
    @Test
    public void aiAskCitesTheCalendarEventAskedAbout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.getInstance().waitForAppReady();
        DMPBinder binder = new DMPBinder();
        DMPBinderAiAskTest.userAgrees(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        PackageInfo metis = new PackageInfo();
        metis.packageName = "com.oplus.metis";
        shadowOf(app.getPackageManager()).installPackage(metis);
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // the calendar's events (as CollectResourcesTest sets them up): tomorrow's dentist, tomorrow's cancelled piano lesson
        long tomorrow = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long hour = 3600_000L;
        String[] columns = {"_id", "duration", "allDay", "dtstart", "dtend", "deleted", "calendar_displayName",
                "calendar_id", "title", "description", "eventTimezone", "eventLocation", "rrule", "mutators",
                "eventStatus", "original_id", "lastDate", "exdate"};
        CollectResourcesTest.TableProvider calendar = Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "com.android.calendar")
                .table("events", columns,
                        new Object[]{4, null, 0, tomorrow + 10 * hour, tomorrow + 11 * hour, 0, "local account", 1L,
                                "Dentist appointment", "check-up with Dr. Silva", "UTC", "Main street 5", null, null,
                                1, null, tomorrow + 11 * hour, null},
                        new Object[]{8, null, 0, tomorrow + 15 * hour, tomorrow + 16 * hour, 0, "local account", 1L,
                                "Piano lesson", "", "UTC", "Music school", null, null, 2, null, tomorrow + 16 * hour, null})
                .table("reminders", new String[]{"_id", "event_id", "minutes"}, new Object[]{1L, 4, 15})
                .table("calendars", new String[]{"_id", "ownerAccount"}, new Object[]{1L, "local"})
                .table("extendedproperties", new String[]{"event_id", "name", "value"});
        Robolectric.setupContentProvider(DMPBinderAiAskTest.ThreeNotesProvider.class, "com.coloros.note.notesprovider");
        // the media store's pictures with their recognised text (as CollectResourcesTest sets them up)
        String lighthouse = folder.newFile("IMG_7.jpg").getAbsolutePath();
        Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "media")
                .table("external/images/media", new String[]{"_id", "_data", "title", "date_modified", "_size",
                        "media_type", "bucket_display_name", "ocr"}, new Object[]{7, lighthouse, "Lighthouse at sunset",
                        1700000000L, 100L, 1, "Camera", "Lighthouse tours daily at ten"});
        analyseNow(app, binder);
        assertEquals(2, DatabaseManager.getInstance().getCount(ConfigManager.getInstance().getResourceId("calendar")));

        Bundle answer = completed(ask(binder, "doAiAsk", fromMetis("when is my dentist appointment", "k1")));
        assertTrue(answer.getString("content").contains("Dentist appointment"));
        assertEquals("calendar", firstReference(answer).getString("resource"));
        assertEquals("Dentist appointment", firstReference(answer).getString("name"));

        // a question with a date in it: its time range is parsed (the calendar's time recall), tomorrow's event cited
        Bundle dated = completed(ask(binder, "doAiAsk", fromMetis("明天有什么安排", "k2")));
        assertEquals(List.of("Dentist appointment"), citedEvents(dated));

        Bundle cancelled = completed(ask(binder, "doAiAsk", fromMetis("when is my piano lesson", "k3")));
        assertEquals(List.of(), citedEvents(cancelled));

        Bundle noteAnswer = completed(ask(binder, "doAiAsk", fromMetis("what is on my shopping list", "k4")));
        assertEquals("Shopping list", firstReference(noteAnswer).getString("title"));

        Bundle pictureAnswer = completed(ask(binder, "doAiAsk", fromMetis("when are the lighthouse tours", "k5")));
        assertEquals("Picture", firstReference(pictureAnswer).getString("resource"));
        assertEquals(7, firstReference(pictureAnswer).getInt("media_id"));

        // the dentist deleted in the calendar app, the index not yet updated: the ask cites it no more
        calendar.table("events", columns, new Object[]{8, null, 0, tomorrow + 15 * hour, tomorrow + 16 * hour, 0, "local account", 1L,
                "Piano lesson", "", "UTC", "Music school", null, null, 2, null, tomorrow + 16 * hour, null});
        Bundle deleted = completed(ask(binder, "doAiAsk", fromMetis("when is my dentist appointment", "k6")));
        assertEquals(List.of(), citedEvents(deleted));
    }
}
