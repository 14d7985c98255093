// Stand-in for the user-center account SDK's config (com.platform.usercenter.account.ams.AcAccountConfig).
package com.platform.usercenter.account.ams;

public class AcAccountConfig {
    private final String mAppId;
    private final String mAppKey;
    private final long mTimeout;

    private AcAccountConfig(Builder builder) {
        mAppId = builder.mAppId;
        mAppKey = builder.mAppKey;
        mTimeout = builder.mTimeout;
    }

    public String getAppId() {
        return mAppId;
    }

    public static class Builder {
        private String mAppId;
        private String mAppKey;
        private long mTimeout;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            mAppKey = appKey;
            return this;
        }

        public Builder setTimeout(long timeout) {
            mTimeout = timeout;
            return this;
        }

        public AcAccountConfig create() {
            return new AcAccountConfig(this);
        }
    }
}
