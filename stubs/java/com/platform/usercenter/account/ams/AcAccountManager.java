// Stand-in for the user-center account manager (com.platform.usercenter.account.ams.AcAccountManager):
// keeps the configs given at init and hands out a client per app id. The account app is absent on a
// plain device, so every client answers "not signed in".
package com.platform.usercenter.account.ams;

import android.content.Context;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.clients.IAcAccountClient;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AcAccountManager {
    private static final Map<String, IAcAccountClient> CLIENTS = new ConcurrentHashMap<>();

    public static void init(Context context, AcAccountConfig config) {
        CLIENTS.computeIfAbsent(config.getAppId(), id -> new NotSignedInClient());
    }

    /** The client of an app id given to init, or null. */
    public static IAcAccountClient getClient(String appId) {
        return CLIENTS.get(appId);
    }

    private static final class NotSignedInClient implements IAcAccountClient {
        @Override
        public AcApiResponse<AcAccountToken> getAccountToken() {
            return AcApiResponse.notSignedIn();
        }

        @Override
        public void getAccountTokenAsync(AcCallback<AcApiResponse<AcAccountToken>> callback) {
            callback.call(AcApiResponse.notSignedIn());
        }

        @Override
        public void login(Context context, boolean showPage, AcCallback<AcApiResponse<AcAccountToken>> callback) {
            callback.call(AcApiResponse.notSignedIn());
        }
    }
}
