package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;


import com.oplus.dmp.sdk.IApiCallback;
import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.provider.SearchProviderTest;

import org.json.JSONArray;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Mix search and chunk references through the service's binder, over the phone's indexed notes and files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class, ShadowNotesApp.class})
public class DMPBinderMixSearchTest {
    private static final String CALLER = "com.oplus.aimemory";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private final DMPBinder binder = new DMPBinder();

    static class Replies extends IApiCallback.Stub {
        final List<Bundle> got = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int code, String msg, Bundle result) {
            got.add(result);
        }

        /** Waits for the reply that completes the request. */
        Bundle last() throws Exception {
            for (int i = 0; i < 200 && got.stream().noneMatch(b -> b.getBoolean("isCompleted", true)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return got.get(got.size() - 1);
        }
    }

    /** The media store's files table. */
    public static class FilesProvider extends DMPBinderAiAskTest.ThreeNotesProvider {
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(
                    new String[]{"_id", "_data", "_display_name", "date_modified", "_size", "media_type"});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** The user's consent, the notes app's and media store's data, indexed through IndexProvider initResource. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        AISearchSettingData.INSTANCE.setUseAuthorization(true);
        AISearchSettingData.INSTANCE.setUserAgreeAgreement(true);
        AISearchSettingData.INSTANCE.setAskEnable(app, true);
        AISearchSettingData.INSTANCE.setAiDataCollectEnable(app, true);
        shadowOf(app).grantPermissions(DMPBinder.Companion.getPermissionSet().toArray(new String[0]));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(SearchProviderTest.NotesProvider.class, "com.coloros.note.notesprovider");
        FilesProvider.rows = new Object[][]{
                {1, write("holiday.txt", "packing list for the trip"), "holiday.txt", 1000L, 25L, 6},
                {2, write("recipe.txt", "pancake recipe with milk and flour"), "recipe.txt", 2000L, 34L, 6}};
        Robolectric.setupContentProvider(FilesProvider.class, "media");
        for (String resource : List.of("com.coloros.note#note", "file")) {
            Bundle reply = app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource",
                    resource, new Bundle());
            assertEquals(0, reply.getInt("code"));
        }
        DMPBinderAiAskTest.runQueuedWorks(app);
    }

    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /** A request as the SDK sends it, over the note and file resources. */
    private static Bundle request(String query, String queryId, boolean sniffing) {
        Bundle params = new Bundle();
        params.putString("queryId", queryId);
        params.putLong("AiAskVersionCode", 10400L);
        params.putBoolean("noteAccess", true);
        params.putBoolean("fileAccess", true);
        params.putBoolean("isSniffing", sniffing);
        Bundle bundle = new Bundle();
        bundle.putString("caller", CALLER);
        bundle.putString("query", query);
        bundle.putLong("AiAskVersionCode", 10400L);
        bundle.putBundle("queryParams", params);
        return bundle;
    }

    /** The final answer's code and the titles of the documents it references. */
    private String ask(String api, String query, boolean sniffing, Replies replies) throws Exception {
        binder.apiCall(api, request(query, "q-" + query, sniffing), replies);
        replies.last();
        Bundle last = replies.got.stream().filter(b -> b.getBundle("actionIntents") == null || !"sniffing".equals(
                b.getBundle("actionIntents").getString("key_sniffing_mix_resulting_method"))).reduce((a, b) -> b).orElseThrow();
        List<String> titles = new ArrayList<>();
        String docInfo = last.getString("docInfo");
        JSONArray docs = docInfo == null || docInfo.isEmpty() ? new JSONArray() : new JSONObject(docInfo).getJSONArray("docInfo");
        for (int i = 0; i < docs.length(); i++) {
            titles.add(docs.getJSONObject(i).getString("resource") + ":" + docs.getJSONObject(i).getString("title"));
        }
        return last.getInt("errorCode") + " " + titles;
    }

    @Test
    public void mixSearchReturnsTheMatchingItems() throws Exception {
        // the note holding the word; not the one without it, nor the encrypted one
        assertEquals("1000060 [com.coloros.note#note:Shopping list]", ask("doMixSearch", "milk", false, new Replies()));
        assertEquals("-10 []", ask("doMixSearch", "zebra", false, new Replies()));
    }

    /** The sniffing stage's reply among a sniffing mix search's replies. */
    private static Bundle sniffed(Replies replies) {
        return replies.got.stream().map(b -> b.getBundle("actionIntents")).filter(b -> b != null
                && "sniffing".equals(b.getString("key_sniffing_mix_resulting_method"))).findFirst().orElseThrow();
    }

    @Test
    public void sniffingMixSearchReturnsTheMatchingItems() throws Exception {
        // readiness needs the vectors: the service started as the create-index dialog's "analyse now" starts it
        Intent start = new Intent(app, DMPService.class).putExtra("workType", "FOREGROUND_WORK").putExtra("isAiAsk", true);
        Robolectric.buildService(DMPService.class, start).create().startCommand(0, 1);
        DMPBinderAiAskTest.runQueuedWorks(app);
        Replies replies = new Replies();
        String milk = ask("doSniffingMixSearch", "milk", true, replies);
        assertTrue(milk, milk.startsWith("1000060 [com.coloros.note#note:Shopping list"));
        // the keyword sniff, per resource, the documents holding the word as each index numbers them:
        // file recipe.txt; notes "Shopping list" and "Diary"
        Bundle sniffed = sniffed(replies);
        assertEquals("{[milk]=[0]}", String.valueOf(sniffed.getBundle("all0").getSerializable("hitKeyTerms")));
        assertEquals("{[milk]=[0, 2]}", String.valueOf(sniffed.getBundle("all1").getSerializable("hitKeyTerms")));
        Replies none = new Replies();
        ask("doSniffingMixSearch", "zebra", true, none);
        assertEquals(0, sniffed(none).getInt("size"));
    }

    @Test
    public void chunksToReferencesMapsChunksToTheirDocuments() throws Exception {
        ArrayList<HashMap<String, Object>> chunks = new ArrayList<>();
        for (String docId : List.of("2", "99")) { // the third note indexed, and a document the index doesn't hold
            chunks.add(new HashMap<>(Map.of("dataType", "note", "docID", docId, "chunkID", docId)));
        }
        Bundle bundle = request("", "c1", false);
        bundle.putSerializable("aiAskChunks", chunks);
        Replies replies = new Replies();
        binder.apiCall("doChunksToReferences", bundle, replies);
        String docInfo = replies.last().getString("docInfo");
        assertTrue(docInfo, docInfo.contains("\"title\":\"Diary\"") && docInfo.contains("\"local_id\":\"n-3\""));
        assertEquals(docInfo, 2, docInfo.split("\"docID\"").length);
    }

    @Test
    public void emptyQuestionIsAnsweredWithTheCodesError() throws Exception {
        Replies replies = new Replies();
        binder.apiCall("doSniffingMixSearch", request("", "e1", true), replies);
        assertEquals(List.of(-6), replies.got.stream().map(b -> b.getInt("errorCode")).collect(Collectors.toList()));
        assertEquals("query can't be null or empty", replies.got.get(0).getString("errorMsg"));
    }
}
