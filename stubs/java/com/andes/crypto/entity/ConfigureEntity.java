// Stand-in for the key-management SDK's config (com.andes.crypto.entity.ConfigureEntity): the
// context, server environment and public key a ServiceBasedKMS is built with.
package com.andes.crypto.entity;

import android.content.Context;
import com.andes.crypto.enums.EnvironmentType;

public class ConfigureEntity {
    private final Context mContext;
    private final EnvironmentType mEnvironment;
    private final String mPublicKey;

    private ConfigureEntity(Builder builder) {
        mContext = builder.mContext;
        mEnvironment = builder.mEnvironment;
        mPublicKey = builder.mPublicKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public EnvironmentType getEnvironment() {
        return mEnvironment;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public static class Builder {
        private Context mContext;
        private EnvironmentType mEnvironment = EnvironmentType.PRODUCT;
        private String mPublicKey;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setEnvironment(EnvironmentType environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            mPublicKey = publicKey;
            return this;
        }

        public ConfigureEntity build() {
            return new ConfigureEntity(this);
        }
    }
}
