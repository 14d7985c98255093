package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.oplus.oss.AiAskCreateIndexActivity;
import com.oplus.oss.bussiness.framework.CollectResourcesTest;
import com.oplus.oss.provider.SearchProviderTest;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter;

import com.oplus.dmp.sdk.IApiCallback;
import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.initialization.AppInitializer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** AI Ask through the service's binder (IDMPService.apiCall), as other apps enter it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class, ShadowNotesApp.class})
public class DMPBinderAiAskTest {
    private static final String CALLER = "com.oplus.aimemory";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Replies extends IApiCallback.Stub {
        final List<Bundle> got = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int code, String msg, Bundle result) {
            got.add(result);
        }

        List<Integer> codes() {
            return got.stream().map(b -> b.getInt("errorCode")).collect(Collectors.toList());
        }
    }

    public static Bundle request(String query, String queryId) {
        Bundle params = new Bundle();
        params.putString("queryId", queryId);
        params.putBoolean("noteAccess", true); // the resources the caller asks over
        params.putBoolean("fileAccess", true);
        Bundle bundle = new Bundle();
        bundle.putString("caller", CALLER);
        bundle.putString("query", query);
        bundle.putLong("AiAskVersionCode", 10400L);
        bundle.putBundle("queryParams", params);
        return bundle;
    }

    /** The user's consent as the authorize screen records it (AiAskAuthorizeActivity.agree). */
    public static void userAgrees(Application app) {
        AISearchSettingData.INSTANCE.setUseAuthorization(true);
        AISearchSettingData.INSTANCE.setUserAgreeAgreement(true);
        AISearchSettingData.INSTANCE.setAskEnable(app, true);
        AISearchSettingData.INSTANCE.setAiDataCollectEnable(app, true);
        shadowOf(app).grantPermissions(DMPBinder.Companion.getPermissionSet().toArray(new String[0]));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * doAiAskCheckReady before and after the user's consent, an unknown api name, and doAiAsk refused while
     * the index is incomplete (keyword index built, no vectors yet although the embedding unit is available).
     */
    @Test
    public void aiAskAnswersByTheReadinessRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.getInstance().waitForAppReady();
        DMPBinder binder = new DMPBinder();

        Replies before = new Replies();
        binder.apiCall("doAiAskCheckReady", request("", "q0"), before);
        assertEquals(List.of(-11), before.codes()); // "Dmp need permit": no authorization yet

        userAgrees(app);
        Replies noIndex = new Replies();
        binder.apiCall("doAiAskCheckReady", request("", "q1"), noIndex);
        assertEquals(List.of(-2), noIndex.codes()); // every gate passes up to the index

        Replies unknown = new Replies();
        binder.apiCall("doNoSuchThing", request("x", "q2"), unknown);
        assertEquals(List.of(-6), unknown.codes());
        assertEquals("q2", unknown.got.get(0).getString("queryId"));

        // the phone's files: the media store's documents, their text on disk; their keyword index built, no vectors
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        String[] columns = {"_id", "_data", "_display_name", "date_modified", "_size", "media_type", "format"};
        Robolectric.setupContentProvider(CollectResourcesTest.TableProvider.class, "media").table("external/file", columns,
                new Object[]{1, SearchProviderTest.write(folder, "budget.txt", "quarterly budget for the garden project"), "budget.txt", 1000L, 39L, 6, 12288},
                new Object[]{2, SearchProviderTest.write(folder, "recipe.txt", "pancake recipe with flour, milk and two eggs"), "recipe.txt", 2000L, 44L, 6, 12288},
                new Object[]{3, SearchProviderTest.write(folder, "packing.txt", "passport, charger and sunscreen for the trip"), "packing.txt", 3000L, 44L, 6, 12288});
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        assertEquals(0, app.getContentResolver().call(Uri.parse("content://com.oplus.dmp.index"), "initResource", "file",
                new Bundle()).getInt("code"));
        runQueuedWorks(app);
        int fileId = ConfigManager.getInstance().getResourceId("file");
        assertEquals(0, VectorTableAdapter.Companion.countVectors(fileId, false));
        Replies ask = new Replies();
        binder.apiCall("doAiAsk", request("how to turn on wifi", "q5"), ask);
        assertEquals(List.of(-2), ask.codes());

        // "analyse now" from the create-index dialog that doCreateIndex opens builds the notes' and files' index and vectors
        Robolectric.setupContentProvider(ThreeNotesProvider.class, "com.coloros.note.notesprovider");
        analyseNow(app, binder);

        int resId = ConfigManager.getInstance().getResourceId(NOTE);
        assertEquals(3, com.oplus.oss.enginecore.storageengine.DatabaseManager.getInstance().getCount(resId));
        assertTrue(VectorTableAdapter.Companion.countVectors(resId, false) >= 3);
        assertEquals(3, com.oplus.oss.enginecore.storageengine.DatabaseManager.getInstance().getCount(fileId));
        assertTrue(VectorTableAdapter.Companion.countVectors(fileId, false) >= 3);

        Replies ready = new Replies();
        binder.apiCall("doAiAskCheckReady", request("", "r1"), ready);
        assertEquals(List.of(Integer.MIN_VALUE), ready.codes()); // "dmp index is ready"

        // the ask streams an answer built from the indexed notes, citing the note asked about first
        Bundle answer = completed(ask(binder, "doAiAsk", "what is on my shopping list", "a1"));
        assertTrue(answer.getString("content").contains("Shopping list"));
        assertEquals("Shopping list", firstReference(answer).getString("title"));
        assertEquals(NOTE, firstReference(answer).getString("resource"));
        Bundle fileAnswer = completed(ask(binder, "doAiAsk", "what goes into a pancake", "a2"));
        assertTrue(fileAnswer.getString("content").contains("pancake recipe with flour, milk and two eggs"));
        assertEquals("recipe.txt", firstReference(fileAnswer).getString("title"));
        assertEquals("file", firstReference(fileAnswer).getString("resource"));

        // the chunks the answer cites map back to their documents
        Bundle chunks = request("", "c2");
        HashMap<String, Object> chunk = new HashMap<>(Map.of("dataType", "note", "docID", "2", "chunkID", "2"));
        chunks.putSerializable("aiAskChunks", new ArrayList<>(List.of(chunk)));
        Replies refs = new Replies();
        binder.apiCall("doChunksToReferences", chunks, refs);
        for (int i = 0; i < 100 && refs.got.isEmpty(); i++) {
            idle(1);
        }
        assertEquals(List.of(0), refs.codes());
        assertEquals("Holiday", firstReference(refs.got.get(0)).getString("title"));

        // a stopped ask streams no answer
        Replies stopped = new Replies();
        binder.apiCall("doAiAsk", request("when does my flight leave", "s1"), stopped);
        binder.apiCall("doStopAiAsk", request("", "s1"), new Replies());
        idle(40);
        assertTrue(stopped.got.stream().noneMatch(b -> b.getBoolean("isCompleted")));

        assertEquals("Meeting", firstReference(completed(ask(binder, "doSniffingMixSearch", "meeting", "m1"))).getString("title"));
        assertEquals("Meeting", firstReference(completed(ask(binder, "doMixSearch", "meeting", "m2"))).getString("title"));
    }

    /** "Analyse now" in the create-index dialog that doCreateIndex opens: the index and vectors are built. */
    static void analyseNow(Application app, DMPBinder binder) throws Exception {
        Replies create = new Replies();
        binder.apiCall("doCreateIndex", request("", "c1"), create);
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AiAskCreateIndexActivity.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(AiAskCreateIndexActivity.class, dialog).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (!start.hasExtra("workType")) {
            start = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(DMPService.class, start).create().startCommand(0, 1);
        runQueuedWorks(app);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static Bundle completed(Replies replies) {
        return replies.got.stream().filter(b -> b.getBoolean("isCompleted")).findFirst().orElseThrow();
    }

    public static JSONObject firstReference(Bundle reply) throws Exception {
        return new JSONObject(reply.getString("docInfo")).getJSONArray("docInfo").getJSONObject(0);
    }

    public static Replies ask(DMPBinder binder, String api, String query, String queryId) throws Exception {
        return ask(binder, api, request(query, queryId));
    }

    public static Replies ask(DMPBinder binder, String api, Bundle request) throws Exception {
        Replies replies = new Replies();
        binder.apiCall(api, request, replies);
        for (int i = 0; i < 100 && replies.got.stream().noneMatch(b -> b.getBoolean("isCompleted")); i++) {
            idle(1);
        }
        return replies;
    }

    static final String NOTE = "com.coloros.note#note";

    /** The note app's provider with three notes. */
    public static class ThreeNotesProvider extends IndexDispatchTest.NotesProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "local_id", "update_time", "create_time", "title",
                    "text", "encrypted", "folder_id", "recycle_time"});
            cursor.addRow(new Object[]{1, "n-1", 1000L, 900L, "Shopping list", "buy milk and eggs", 0, "f", 0L});
            cursor.addRow(new Object[]{2, "n-2", 2000L, 1900L, "Meeting", "project review at ten", 0, "f", 0L});
            cursor.addRow(new Object[]{3, "n-3", 3000L, 2900L, "Holiday", "flight to Lisbon on Friday", 0, "f", 0L});
            return cursor;
        }
    }

    /** Starts the works queued for the system's job scheduler, as it does, until none is left. */
    public static void runQueuedWorks(Application app) throws Exception {
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        for (int idle = 0; idle < 20; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            List<WorkInfo> queued = WorkManager.getInstance(app).getWorkInfos(
                    WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
            List<WorkInfo> running = WorkManager.getInstance(app).getWorkInfos(
                    WorkQuery.fromStates(WorkInfo.State.RUNNING)).get();
            idle = queued.isEmpty() && running.isEmpty() ? idle + 1 : 0;
            for (WorkInfo work : queued) {
                new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                        new StartStopToken(new WorkGenerationalId(work.getId().toString(), work.getGeneration())), null);
            }
        }
    }

}
