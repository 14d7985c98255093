package com.oplus.oss.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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

import com.oplus.oss.bussiness.framework.CollectResourcesTest;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.service.ShadowAllFilesAccess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Notes, recordings and files indexed through IndexProvider initResource, then searched as the calling apps do:
 * SearchProvider /search (the quick-search box's note search) and ServiceSearchProvider (a resource by name),
 * and the index status through call "info".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAllFilesAccess.class)
public class SearchProviderTest {
    private static final String NOTE = "com.coloros.note#note";
    private static final String QSB = "com.heytap.quicksearchbox";

    /** The note app's note table, with its own columns. */
    public static class NotesProvider extends IndexDispatchTest.NotesProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "local_id", "update_time", "create_time", "title", "text",
                    "encrypted", "folder_id", "recycle_time"});
            cursor.addRow(new Object[]{1, "n-1", 1000L, 900L, "Shopping list", "milk and eggs", 0, "f", 0L});
            cursor.addRow(new Object[]{2, "n-2", 2000L, 1900L, "Meeting", "project review at ten", 0, "f", 0L});
            cursor.addRow(new Object[]{3, "n-3", 3000L, 2900L, "Diary", "milk for the review team", 1, "f", 0L});
            return cursor;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        for (String pkg : new String[]{QSB, "com.oplus.metis", "com.oplus.owork"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = Process.myUid(); // the caller, on the binder's calling uid
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(NotesProvider.class, "com.coloros.note.notesprovider");
        // the media store: the recorder's recordings, and the phone's files (their text on disk)
        String[] files = {"_id", "_data", "_display_name", "date_modified", "_size", "media_type", "format"};
        Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "media")
                .table("external/audio/media", new String[]{"_id", "date_modified", "title", "_data", "_display_name", "_size"},
                        new Object[]{7L, 1700L, "Interview with the architect", "/sdcard/Recordings/Interview with the architect.mp3", "Interview with the architect.mp3", 100L},
                        new Object[]{8L, 1800L, "Physics lecture", "/sdcard/Recordings/Physics lecture.mp3", "Physics lecture.mp3", 200L})
                .table("external/file", files,
                        new Object[]{1, write(folder, "budget.txt", "quarterly budget for the garden"), "budget.txt", 1717000000L, 31L, 6, 12288},
                        new Object[]{2, write(folder, "recipe.txt", "pancake recipe with flour"), "recipe.txt", 1719000000L, 25L, 6, 12288},
                        new Object[]{3, write(folder, "trip.txt", "packing list for the trip"), "trip.txt", 1718000000L, 25L, 6, 12288});
        index(NOTE);
        index("recorder");
        index("file");
    }

    /** A file of this text on disk, in this folder: its path. */
    public static String write(TemporaryFolder folder, String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    private void index(String resource) throws Exception {
        Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", resource, new Bundle());
        assertEquals(0, reply.getInt("code"));
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork(resource).get()) {
            new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                    new StartStopToken(new WorkGenerationalId(work.getId().toString(), 0)), null);
            WorkInfo.State state = work.getState();
            for (int i = 0; i < 100 && !state.isFinished(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                state = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
            }
            assertEquals(WorkInfo.State.SUCCEEDED, state);
        }
    }

    /** The provider as the binder runs it for a caller: the caller's package as its attribution source. */
    public static <T extends ContentProvider> T asCaller(T provider, String pkg) {
        ReflectionHelpers.callInstanceMethod(ContentProvider.class, provider, "setCallingAttributionSource",
                ReflectionHelpers.ClassParameter.from(AttributionSource.class,
                        new AttributionSource.Builder(Process.myUid()).setPackageName(pkg).build()));
        return provider;
    }

    public static List<String> titles(Cursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        cursor.close();
        return titles;
    }

    public static Bundle request(String index, String keyword) {
        return request(index, keyword, "title");
    }

    private static Bundle request(String index, String keyword, String... fields) {
        StringBuilder searchFields = new StringBuilder();
        for (String field : fields) {
            searchFields.append(searchFields.length() == 0 ? "" : ",")
                    .append("{\"strategy\":\"SplitAndUnionSearchStrategy\",\"fieldName\":\"").append(field).append("\",\"fieldBoost\":1}");
        }
        Bundle args = new Bundle();
        args.putString("request", "{\"index\":\"" + index + "\",\"keyword\":\"" + keyword + "\",\"pageNum\":1,\"pageSize\":20,"
                + "\"searchStrategy\":{\"fieldRelation\":\"UnionFieldStrategy\",\"searchFields\":"
                + "[" + searchFields + "]}}");
        args.putString("searchType", "keyword");
        args.putInt("version", 1);
        return args;
    }

    private static Bundle simpleFileSearch(String keyword) {
        Bundle args = new Bundle();
        args.putString("searchType", "simpleKeyword");
        args.putString("callingApp", "owork");
        args.putString("resource", "file");
        args.putString("keyword", keyword);
        return args;
    }

    /** owork's file search sorted by the files' modified time (date_modified, seconds as the media store gives it). */
    @Test
    public void fileSearchSortsByLastModified() {
        ServiceSearchProvider owork = asCaller(Robolectric.setupContentProvider(ServiceSearchProvider.class, "com.oplus.dmp.search"), "com.oplus.owork");
        Uri fileUri = Uri.parse("content://com.oplus.dmp.search/file");
        Bundle newest = simpleFileSearch("garden recipe trip");
        newest.putString("sortBy", "lastModified DESC");
        assertEquals(List.of("recipe.txt", "trip.txt", "budget.txt"), titles(owork.query(fileUri, null, newest, null)));
        Bundle oldest = simpleFileSearch("garden recipe trip");
        oldest.putString("sortBy", "lastModified ASC");
        assertEquals(List.of("budget.txt", "trip.txt", "recipe.txt"), titles(owork.query(fileUri, null, oldest, null)));
        // time first, relevance after it: the brief sorter finds its brief among two loaders
        Bundle both = simpleFileSearch("garden recipe trip");
        both.putString("sortBy", "lastModified DESC & relativity DESC");
        assertEquals(List.of("recipe.txt", "trip.txt", "budget.txt"), titles(owork.query(fileUri, null, both, null)));
    }

    /** The quick-search box's recording search ("ect" in both names) newest or oldest first by the recording's date_modified. */
    @Test
    public void recordingSearchSortsByModifiedTime() throws Exception {
        SearchProvider search = asCaller(Robolectric.setupContentProvider(SearchProvider.class, "com.oplus.oss.provider.SearchProvider"), QSB);
        Uri uri = Uri.parse("content://com.oplus.oss.provider.SearchProvider/search");
        for (String type : new String[]{"desc", "asc"}) {
            Bundle args = request("recorder", "ect");
            JSONObject json = new JSONObject(args.getString("request"));
            json.put("sortBy", new org.json.JSONArray().put(new JSONObject()
                    .put("sorter", "TimestampPayloadSorter").put("field", "date_modified").put("type", type)));
            args.putString("request", json.toString());
            List<String> expected = new ArrayList<>(List.of("Physics lecture", "Interview with the architect"));
            if (type.equals("asc")) {
                java.util.Collections.reverse(expected);
            }
            assertEquals(type, expected, titles(search.query(uri, null, args, null)));
        }
    }

    /** owork's file search marks the whole query in the file's text, not only up to the last word inside it. */
    @Test
    public void fileSearchHighlightsTheWholeQueryInTheText() throws Exception {
        ServiceSearchProvider owork = asCaller(Robolectric.setupContentProvider(ServiceSearchProvider.class, "com.oplus.dmp.search"), "com.oplus.owork");
        String highlight = null;
        try (Cursor cursor = owork.query(Uri.parse("content://com.oplus.dmp.search/file"), null,
                simpleFileSearch("quarterly budget for"), null)) {
            while (cursor.moveToNext()) {
                if ("budget.txt".equals(cursor.getString(cursor.getColumnIndexOrThrow("title")))) {
                    highlight = cursor.getString(cursor.getColumnIndexOrThrow("highlight"));
                }
            }
        }
        // "quarterly budget for" at 0 to 20 of "quarterly budget for the garden", the word "budget" inside it
        assertEquals(highlight, "[{\"start\":\"0\",\"end\":\"20\"}]",
                new JSONObject(highlight).getJSONObject("content").getJSONArray("index").toString());
    }

    @Test
    public void notesAndRecordingsAreFoundByTheirWords() {
        SearchProvider search = asCaller(Robolectric.setupContentProvider(SearchProvider.class, "com.oplus.oss.provider.SearchProvider"), QSB);
        Uri uri = Uri.parse("content://com.oplus.oss.provider.SearchProvider/search");
        assertEquals(List.of("Shopping list"), titles(search.query(uri, null, request(NOTE, "milk"), null)));
        assertEquals(List.of("Meeting"), titles(search.query(uri, null, request(NOTE, "review"), null)));
        assertEquals(List.of(), titles(search.query(uri, null, request(NOTE, "volcano"), null)));
        assertEquals(List.of("Interview with the architect"), titles(search.query(uri, null, request("recorder", "interview"), null)));
        // words of capitalised titles, in no title or text as a substring: found through the keyword index alone
        assertEquals(Set.of("Shopping list", "Meeting"), Set.copyOf(titles(search.query(uri, null, request(NOTE, "shopping meeting"), null))));
        assertEquals(Set.of("Interview with the architect", "Physics lecture"),
                Set.copyOf(titles(search.query(uri, null, request("recorder", "physics interview"), null))));

        // the quick-search box's file search: the file's name and its text
        assertEquals(List.of("budget.txt"), titles(search.query(uri, null, request("file", "budget", "searchName", "searchContent"), null)));
        assertEquals(List.of("recipe.txt"), titles(search.query(uri, null, request("file", "pancake", "searchName", "searchContent"), null)));
        assertEquals(Set.of("budget.txt", "recipe.txt"),
                Set.copyOf(titles(search.query(uri, null, request("file", "garden recipe", "searchName", "searchContent"), null))));
        assertEquals(List.of(), titles(search.query(uri, null, request("file", "volcano", "searchName", "searchContent"), null)));

        ServiceSearchProvider service = asCaller(Robolectric.setupContentProvider(ServiceSearchProvider.class, "com.oplus.dmp.search"), QSB);
        Uri serviceUri = Uri.parse("content://com.oplus.dmp.search/recorder");
        Bundle physics = request("recorder", "physics");
        physics.putString("callingApp", QSB);
        assertEquals(List.of("Physics lecture"), titles(service.query(serviceUri, null, physics, null)));
        Bundle eggs = request(NOTE, "eggs");
        eggs.putString("callingApp", QSB);
        assertEquals(List.of("Shopping list"), titles(service.query(Uri.parse("content://com.oplus.dmp.search/" + NOTE), null, eggs, null)));
        Bundle none = request("recorder", "volcano");
        none.putString("callingApp", QSB);
        assertEquals(List.of(), titles(service.query(serviceUri, null, none, null)));
        Bundle flour = request("file", "flour", "searchName", "searchContent");
        flour.putString("callingApp", QSB);
        assertEquals(List.of("recipe.txt"), titles(service.query(Uri.parse("content://com.oplus.dmp.search/file"), null, flour, null)));

        // the file search the app builds itself (SimpleKeywordInterceptor) for owork: names, their pinyin and the text
        ServiceSearchProvider owork = asCaller(Robolectric.setupContentProvider(ServiceSearchProvider.class, "com.oplus.dmp.search"), "com.oplus.owork");
        Uri fileUri = Uri.parse("content://com.oplus.dmp.search/file");
        assertEquals(Set.of("recipe.txt", "budget.txt"), Set.copyOf(titles(owork.query(fileUri, null, simpleFileSearch("garden recipe"), null))));
        assertEquals(List.of(), titles(owork.query(fileUri, null, simpleFileSearch("volcano"), null)));

        Bundle info = search.call("com.oplus.oss.provider.SearchProvider", "info", null, new Bundle());
        assertTrue(String.valueOf(info), String.valueOf(info).contains("recorder=success"));
    }
}
