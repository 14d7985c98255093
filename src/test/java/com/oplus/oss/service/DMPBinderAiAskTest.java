package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.os.Bundle;

import com.oplus.dmp.sdk.IApiCallback;
import com.oplus.oss.ShadowMainProcess;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.initialization.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** AI Ask through the service's binder (IDMPService.apiCall), as other apps enter it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMainProcess.class, ShadowAiAskDevice.class, ShadowAllFilesAccess.class})
public class DMPBinderAiAskTest {
    private static final String CALLER = "com.oplus.aimemory";

    static class Replies extends IApiCallback.Stub {
        final List<Bundle> got = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int code, String msg, Bundle result) {
            got.add(result);
        }

        List<Integer> codes() {
            return got.stream().map(b -> b.getInt("errorCode")).collect(Collectors.toList());
        }
    }

    private static Bundle request(String query, String queryId) {
        Bundle params = new Bundle();
        params.putString("queryId", queryId);
        Bundle bundle = new Bundle();
        bundle.putString("caller", CALLER);
        bundle.putString("query", query);
        bundle.putLong("AiAskVersionCode", 10400L);
        bundle.putBundle("queryParams", params);
        return bundle;
    }

    /** The user's consent as the authorize screen records it (AiAskAuthorizeActivity.agree). */
    private static void userAgrees(Application app) {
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

        // the file index has been built (what the file indexing work records when it completes), its vectors not
        com.oplus.oss.bussiness.framework.IndexStatusManager.getInstance().setStatus("file", 0);
        Replies ask = new Replies();
        binder.apiCall("doAiAsk", request("how to turn on wifi", "q5"), ask);
        assertEquals(List.of(-2), ask.codes());
    }
}
