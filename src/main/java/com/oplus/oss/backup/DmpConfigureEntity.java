/*
 * Records the device's AI-search settings and version details in a form ready for JSON, using the
 * snake_case keys on its fields. Builder.build() gathers every value itself from
 * AISearchSettingData, a system property, the SDK level and VersionManager. It then passes the
 * builder to the private constructor, which copies each field through the builder's static
 * getters. The resulting entity has getters only, and nothing in it changes after construction.
 */
package com.oplus.oss.backup;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.VersionManager;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.wrapper.os.SystemProperties;

import java.util.List;

import org.json.JSONArray;

public class DmpConfigureEntity {
    /**
     * Only Builder.build() can reach this constructor. It copies the builder's current values one
     * to one, so the entity reflects what the builder held at that moment.
     */
    private DmpConfigureEntity(Builder builder) {
        mAIAuthResult = Builder.getAIAuthResult(builder);
        mAIAuthSwitch = Builder.getAIAuthSwitch(builder);
        mAICollectData = Builder.getAICollectData(builder);
        mAIResourceData = Builder.getAIResourceData(builder);
        mAndroidVersion = Builder.getAndroidVersion(builder);
        mColorOSVersion = Builder.getColorOSVersion(builder);
        mAppVersion = Builder.getAppVersion(builder);
        mFlavor = Builder.getFlavor(builder);
    }

    public JSONArray getAIResourceData() {
        return mAIResourceData;
    }

    public int getAndroidVersion() {
        return mAndroidVersion;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getColorOSVersion() {
        return mColorOSVersion;
    }

    public String getFlavor() {
        return mFlavor;
    }

    public boolean isAICollectData() {
        return mAICollectData;
    }

    public boolean isAIAuthSwitch() {
        return mAIAuthSwitch;
    }

    public boolean isAIAuthResult() {
        return mAIAuthResult;
    }

    @SerializedName("ai_auth_result")
    private boolean mAIAuthResult;

    @SerializedName("ai_auth_switch")
    private boolean mAIAuthSwitch;

    @SerializedName("ai_collect_data")
    private boolean mAICollectData;

    @SerializedName("ai_resource_data")
    private JSONArray mAIResourceData;

    @SerializedName("android_version")
    private int mAndroidVersion;

    @SerializedName("coloros_version")
    private String mColorOSVersion;

    @SerializedName("app_version")
    private String mAppVersion;

    @SerializedName("flavor")
    private String mFlavor;

    /**
     * Collects the values for one entity, and each setter returns the builder for chaining.
     */
    public static class Builder {
        private boolean mAIAuthResult;
        private boolean mAIAuthSwitch;
        private boolean mAICollectData;
        private JSONArray mAIResourceData;
        private int mAndroidVersion;
        private String mColorOSVersion;
        private String mAppVersion;
        private String mFlavor;

        public Builder setAIAuthResult(boolean aiAuthResult) {
            mAIAuthResult = aiAuthResult;
            return this;
        }

        /**
         * Reads the ask switch from the shared AISearchSettingData instance, using the application
         * context from ContextUtils.
         */
        private boolean askEnable() {
            return AISearchSettingData.INSTANCE.askEnable(ContextUtils.getContext());
        }

        public Builder setAIAuthSwitch(boolean aiAuthSwitch) {
            mAIAuthSwitch = aiAuthSwitch;
            return this;
        }

        public Builder setAICollectData(boolean aiCollectData) {
            mAICollectData = aiCollectData;
            return this;
        }

        public Builder setAIResourceData(JSONArray aiResourceData) {
            mAIResourceData = aiResourceData;
            return this;
        }

        public Builder setAndroidVersion(int androidVersion) {
            mAndroidVersion = androidVersion;
            return this;
        }

        public Builder setColorOSVersion(String colorOSVersion) {
            mColorOSVersion = colorOSVersion;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            mAppVersion = appVersion;
            return this;
        }

        public Builder setFlavor(String flavor) {
            mFlavor = flavor;
            return this;
        }

        /**
         * Reads the system property ro.build.version.oplusrom. If the read throws, an empty string
         * is returned instead, so build() still completes.
         */
        private String getOsVersion() {
            String fallback = "";
            try {
                return SystemProperties.get("ro.build.version.oplusrom");
            } catch (Exception e) {
                return fallback;
            }
        }

        /**
         * Copies the valid resource names from AISearchSettingData into a new JSONArray in list
         * order, so each build gets its own array.
         */
        private JSONArray getResourceData() {
            List<String> aiValidResource = AISearchSettingData.INSTANCE.getAiValidResource();
            JSONArray array = new JSONArray();
            for (String resource : aiValidResource) {
                array.put(resource);
            }
            return array;
        }

        /**
         * Fills every field from live state before constructing, so values passed to the public
         * setters beforehand are overwritten. Flavor is always the literal "domestic". The Android
         * version is Build.VERSION.SDK_INT, the API level of the running OS, for example 34 on an
         * Android 14 device.
         */
        public DmpConfigureEntity build() {
            AISearchSettingData settingData = AISearchSettingData.INSTANCE;
            setAIAuthResult(settingData.getUseAuthorization(false));
            setAIAuthSwitch(askEnable());
            setAICollectData(settingData.aiDataCollectEnable(ContextUtils.getContext()));
            setAIResourceData(getResourceData());
            setAndroidVersion(Build.VERSION.SDK_INT);
            setColorOSVersion(getOsVersion());
            setAppVersion(VersionManager.getAppVersionName());
            setFlavor("domestic");
            return new DmpConfigureEntity(this);
        }

        /**
         * These static accessors let the entity's private constructor read the builder's private
         * fields.
         */
        public static boolean getAIAuthResult(Builder builder) {
            return builder.mAIAuthResult;
        }

        public static boolean getAIAuthSwitch(Builder builder) {
            return builder.mAIAuthSwitch;
        }

        public static boolean getAICollectData(Builder builder) {
            return builder.mAICollectData;
        }

        public static JSONArray getAIResourceData(Builder builder) {
            return builder.mAIResourceData;
        }

        public static int getAndroidVersion(Builder builder) {
            return builder.mAndroidVersion;
        }

        public static String getAppVersion(Builder builder) {
            return builder.mAppVersion;
        }

        public static String getColorOSVersion(Builder builder) {
            return builder.mColorOSVersion;
        }

        public static String getFlavor(Builder builder) {
            return builder.mFlavor;
        }
    }
}
