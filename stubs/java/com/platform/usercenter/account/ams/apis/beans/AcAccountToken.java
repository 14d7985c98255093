// Stand-in for the user-center account SDK's token (com.platform.usercenter.account.ams.apis.beans.AcAccountToken).
package com.platform.usercenter.account.ams.apis.beans;

public class AcAccountToken {
    private final String mSsoid;
    private final String mAccessToken;
    private final String mDeviceId;

    public AcAccountToken(String ssoid, String accessToken, String deviceId) {
        mSsoid = ssoid;
        mAccessToken = accessToken;
        mDeviceId = deviceId;
    }

    public String getSsoid() {
        return mSsoid;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
