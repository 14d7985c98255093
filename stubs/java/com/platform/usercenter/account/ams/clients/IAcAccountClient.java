// Stand-in for the user-center account client (com.platform.usercenter.account.ams.clients.IAcAccountClient):
// token reads and sign-in, each answered from the device's own account (see AcApi.getAcAccountToken).
package com.platform.usercenter.account.ams.clients;

import android.content.Context;
import com.platform.usercenter.account.ams.apis.AcCallback;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;

public interface IAcAccountClient {
    AcApiResponse<AcAccountToken> getAccountToken();

    void getAccountTokenAsync(AcCallback<AcApiResponse<AcAccountToken>> callback);

    void login(Context context, boolean showPage, AcCallback<AcApiResponse<AcAccountToken>> callback);
}
