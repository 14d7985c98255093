package com.oplus.oss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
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

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.ShadowRoomyStatFs;
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerConfiguration;
import com.oplus.oss.enginecore.searchengine.SearchExpr;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.search.SearchBundleProcessor;
import com.oplus.oss.server.impl.provider.BusinessProvider;
import com.oplus.oss.server.search.StandardSearchRequest;
import com.oplus.oss.server.search.data.CombinerConfig;
import com.oplus.oss.server.search.data.RecallStrategyConfig;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What an app does through BusinessProvider: "index" (IndexService: setConfig, add) and then "search"
 * (SearchService: a StandardSearchRequest JSON through SdkSearchHandler and DefaultSearchProxy).
 * Titles are cut into terms by the query parser (libdalib) at index time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRoomyStatFs.class)
// the app's start runs first: the error paths leave a resource id in the process whose config the next test's fresh
// data folder lacks, which a start in the same process then trips on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkIndexSearchTest {
    private static final String RES = "com.coloros.note#memo";
    private static final String PKG = "com.coloros.note";
    private static final String SERVER = "com.oplus.dmp.server";

    @Before
    public void attachContext() {
        // what DmpApplication.attachBaseContext does, until the manifest names the application
        ContextUtils.attachContext(RuntimeEnvironment.getApplication());
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException notProvided) {
            // what DmpApplication's Configuration.Provider gives WorkManager
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new WorkManagerConfiguration().createConfiguration(false));
        }
    }

    @Test
    public void unknownResourceAndBadRequestAnswerAsTheCodeSays() throws Exception {
        Bundle args = new Bundle();
        args.putString("resource", "no.such#resource");
        args.putString("request", "{}");
        assertNull(new SearchService().call("search", args));
        // appFunction answers what the search route answers nothing with an empty Bundle
        assertTrue(new SearchBundleProcessor().call("search", args).isEmpty());
        // an unknown index method is refused with code 1
        assertEquals(1, index("reindexAll", new Bundle()).getInt("errorCode"));
        Bundle bad = new Bundle();
        bad.putInt("apiVersion", 9);
        bad.putString("callingPackage", PKG);
        bad.putString("request", "{\"index\":\"" + RES + "\"}");
        try {
            new SearchService().call("search", bad);
            throw new AssertionError("version 9 is not served");
        } catch (com.oplus.oss.enginecore.exception.IllegalRequestArgumentException e) {
            assertEquals(2, e.getErrorCode());
        }
    }

    /** "isModelDownloading" answers whether the AI unit's model downloads now (its stand-in downloads nothing). */
    @Test
    public void modelDownloadingAnswersTheDownloadState() {
        Bundle extras = new Bundle();
        extras.putString("method", "isModelDownloading");
        assertFalse(new AiSearchRequestHandler().call(null, extras).getBundle("data").getBoolean("isModelDownloading"));
    }

    /** index → search → update → delete, as an app does through com.oplus.dmp.server (BusinessProvider). */
    @Test
    public void appDocumentsAreSearchedAfterAddUpdateAndDelete() throws Exception {
        IndexDispatchTest.startApp(RuntimeEnvironment.getApplication());
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        for (String pkg : new String[]{PKG, "com.oplus.metis"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = Process.myUid(); // the caller, on the binder's calling uid
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        BusinessProvider server = Robolectric.setupContentProvider(BusinessProvider.class, SERVER);
        ReflectionHelpers.callInstanceMethod(ContentProvider.class, server, "setCallingAttributionSource",
                ReflectionHelpers.ClassParameter.from(AttributionSource.class,
                        new AttributionSource.Builder(Process.myUid()).setPackageName(PKG).build()));

        Bundle config = new Bundle();
        config.putString("data", new JSONObject().put("fields", new JSONArray()
                .put(field("identification", "string").put("nullable", false))
                .put(field("checksum", "long").put("nullable", false))
                .put(field("title", "string").put("tokenizers", new JSONArray().put("Default")))).toString());
        assertEquals(0, index(server, "setConfig", config));

        Bundle docs = new Bundle();
        docs.putStringArray("identification", new String[]{"a", "b", "c"});
        docs.putLongArray("checksum", new long[]{1, 1, 1});
        docs.putStringArray("title", new String[]{"garden party", "tax return", "garden tools"});
        assertEquals(0, index(server, "add", docs));
        runCompleteIndexWork();
        assertEquals(Set.of("a", "c"), search(server, "garden"));
        assertEquals(Set.of("b"), search(server, "tax"));
        assertEquals(Set.of(), search(server, "volcano"));
        // appFunction takes the search route's request and answers with the matching rows
        Bundle answer = server.call(SERVER, "appFunction", null, searchArgs("garden")).getBundle("data");
        assertEquals(Set.of("a", "c"), answer.getParcelableArrayList("results", Bundle.class).stream()
                .map(row -> row.getString("identification")).collect(Collectors.toSet()));

        Bundle changed = new Bundle();
        changed.putStringArray("identification", new String[]{"b"});
        changed.putLongArray("checksum", new long[]{2});
        changed.putStringArray("title", new String[]{"garden shed"});
        assertEquals(0, index(server, "update", changed));
        runCompleteIndexWork();
        assertEquals(Set.of("a", "b", "c"), search(server, "garden"));
        assertEquals(Set.of(), search(server, "tax"));

        Bundle deleted = new Bundle();
        deleted.putStringArray("identification", new String[]{"a"});
        assertEquals(0, index(server, "delete", deleted));
        assertEquals(Set.of("b", "c"), search(server, "garden"));
    }

    private static JSONObject field(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("nullable", true).put("stored", true);
    }

    private static int index(BusinessProvider server, String method, Bundle data) {
        Bundle extras = new Bundle();
        extras.putString("method", method);
        extras.putString("resource", RES);
        extras.putBundle("data", data);
        Bundle reply = server.call(SERVER, "index", null, extras);
        assertEquals(String.valueOf(reply), 0, reply.getInt("code"));
        return reply.getBundle("data").getInt("errorCode");
    }

    /** The "completeIndex" work that a change queues after its 10 s debounce, run as the job scheduler runs it. */
    private static void runCompleteIndexWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        List<WorkInfo> queued = List.of();
        for (int i = 0; i < 300 && queued.isEmpty(); i++) {
            Thread.sleep(100);
            queued = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RES).get().stream()
                    .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).collect(Collectors.toList());
        }
        assertEquals(1, queued.size());
        new WorkLauncherImpl(wm.getProcessor(), wm.getWorkTaskExecutor()).startWork(
                new StartStopToken(new WorkGenerationalId(queued.get(0).getId().toString(), 0)), null);
        WorkInfo.State state = queued.get(0).getState();
        for (int i = 0; i < 100 && !state.isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            state = WorkManager.getInstance(app).getWorkInfoById(queued.get(0).getId()).get().getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }

    private static Set<String> search(BusinessProvider server, String word) {
        Set<String> found = new HashSet<>();
        Cursor cursor = server.query(Uri.parse("content://" + SERVER + "/search"), null, searchArgs(word), null);
        if (cursor != null) { // an empty result answers null
            while (cursor.moveToNext()) {
                found.add(cursor.getString(cursor.getColumnIndexOrThrow("identification")));
            }
            cursor.close();
        }
        return found;
    }

    /** A StandardSearchRequest for the word in the title, as the SDK sends it. */
    private static Bundle searchArgs(String word) {
        SearchExpr expr = new SearchExpr.SearchExprBuilder()
                .addOrTerm(new DefaultRecallStrategy.Params.Term(word, "title", "TOTAL_HIT")).build();
        Bundle args = new Bundle();
        args.putInt("apiVersion", 3);
        args.putString("request", GsonHelper.toJson(new StandardSearchRequest.Builder().withIndex(RES).withOriginQuery(word)
                .withPageNum(1).withPageSize(20).withColumnNames(List.of("identification", "title"))
                .withRecallStrategies(List.of(new RecallStrategyConfig("DefaultRecallStrategy", expr.toParams(), 1)))
                .withRecallStrategyCombiner(new CombinerConfig("DefaultCombiner", "__unused__"))
                .build()));
        return args;
    }

    private static Bundle index(String method, Bundle data) {
        Bundle extras = new Bundle();
        extras.putString("method", method);
        extras.putString("resource", RES);
        extras.putString("callingPackage", PKG);
        extras.putBundle("data", data);
        return new IndexService().call(null, extras);
    }
}
