// Stand-in for the user-center account SDK's API (com.platform.usercenter.account.ams.apis.AcApi):
// sign-in belongs to the vendor's account app, absent on a plain device, so it answers "not signed in".
package com.platform.usercenter.account.ams.apis;

import android.content.Context;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse;

public class AcApi {
    public static AcApiResponse<AcAccountToken> getAcAccountToken(Context context) {
        return AcApiResponse.notSignedIn();
    }
}
