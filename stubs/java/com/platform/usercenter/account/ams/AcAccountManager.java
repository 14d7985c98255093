// Stand-in for the user-center account manager (com.platform.usercenter.account.ams.AcAccountManager):
// keeps the configs given at init and hands out a client per app id. Each client answers from the device's
// own account of ACCOUNT_TYPE (see AcApi.getAcAccountToken); signing in shows no page.
package com.platform.usercenter.account.ams;

import android.content.Context;
import com.platform.usercenter.account.ams.apis.AcApi;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;
import com.platform.usercenter.account.ams.clients.IAcAccountClient;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AcAccountManager {
    /** The type of the device account that is the signed-in user, and the type of its token. */
    public static final String ACCOUNT_TYPE = "com.platform.usercenter.account";
    public static final String TOKEN_TYPE = "access_token";
    private static final Map<String, IAcAccountClient> CLIENTS = new ConcurrentHashMap<>();

    public static void init(Context context, AcAccountConfig config) {
        CLIENTS.computeIfAbsent(config.getAppId(), id -> new DeviceAccountClient(context));
    }

    /** The client of an app id given to init, or null. */
    public static IAcAccountClient getClient(String appId) {
        return CLIENTS.get(appId);
    }

    private static final class DeviceAccountClient implements IAcAccountClient {
        private final Context mContext;

        DeviceAccountClient(Context context) {
            mContext = context;
        }

        @Override
        public AcApiResponse<AcAccountToken> getAccountToken() {
            return AcApi.getAcAccountToken(mContext);
        }

        @Override
        public void getAccountTokenAsync(AcCallback<AcApiResponse<AcAccountToken>> callback) {
            callback.call(AcApi.getAcAccountToken(mContext));
        }

        @Override
        public void login(Context context, boolean showPage, AcCallback<AcApiResponse<AcAccountToken>> callback) {
            callback.call(AcApi.getAcAccountToken(context));
        }
    }
}
