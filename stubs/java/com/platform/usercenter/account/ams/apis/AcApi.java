// Stand-in for the user-center account SDK's API (com.platform.usercenter.account.ams.apis.AcApi):
// the signed-in user is the device's own account of AcAccountManager.ACCOUNT_TYPE (Android's
// AccountManager) with its token; with no such account, or no token, it answers "not signed in".
package com.platform.usercenter.account.ams.apis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import com.platform.usercenter.account.ams.AcAccountManager;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;

public class AcApi {
    public static AcApiResponse<AcAccountToken> getAcAccountToken(Context context) {
        AccountManager accounts = AccountManager.get(context);
        for (Account account : accounts.getAccountsByType(AcAccountManager.ACCOUNT_TYPE)) {
            String token = accounts.peekAuthToken(account, AcAccountManager.TOKEN_TYPE);
            if (token != null) {
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                return new AcApiResponse<>(true, 0, "",
                        new AcAccountToken(account.name, token, deviceId == null ? "" : deviceId));
            }
        }
        return AcApiResponse.notSignedIn();
    }
}
