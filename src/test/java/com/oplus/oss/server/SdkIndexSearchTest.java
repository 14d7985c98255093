package com.oplus.oss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Bundle;

import androidx.work.WorkManager;

import com.oplus.oss.common.utils.ContextUtils2;
import com.oplus.oss.ShadowRoomyStatFs;
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerConfiguration;
import com.oplus.oss.enginecore.searchengine.SearchExpr;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What an app does through BusinessProvider: "index" (IndexService: setConfig, add) and then "search"
 * (SearchService: a StandardSearchRequest JSON through SdkSearchHandler and DefaultSearchProxy).
 * Titles are cut into terms by the query parser (libdalib) at index time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRoomyStatFs.class)
public class SdkIndexSearchTest {
    private static final String RES = "com.coloros.note#memo";
    private static final String PKG = "com.coloros.note";

    @Before
    public void attachContext() {
        // what DmpApplication.attachBaseContext does, until the manifest names the application
        ContextUtils2.attachContext(RuntimeEnvironment.getApplication());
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

    private static Bundle index(String method, Bundle data) {
        Bundle extras = new Bundle();
        extras.putString("method", method);
        extras.putString("resource", RES);
        extras.putString("callingPackage", PKG);
        extras.putBundle("data", data);
        return new IndexService().call(null, extras);
    }
}
