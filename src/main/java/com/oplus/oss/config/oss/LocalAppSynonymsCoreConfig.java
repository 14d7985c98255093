/*
 * Gson model for a versioned list of app synonyms with an md5 value. Each SynonymItem maps one
 * package name to its alternative app names, and LocalAppConfig groups the items.
 * LocalAppSynonymsConfig copies the items into its own list and replaces its data only when a new
 * instance carries a higher version.
 */
package com.oplus.oss.config.oss;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LocalAppSynonymsCoreConfig {

    private static final String TAG = "LocalAppSynonymsCoreConfig";

    /**
     * Defaults to 1, and Gson keeps that value when the key is absent because it builds the object
     * through the no-argument constructor. LocalAppSynonymsConfig.update compares this number to
     * decide whether to take a new instance.
     */
    @SerializedName("version")
    private int mVersion = 1;

    /**
     * Starts as an empty LocalAppConfig, so a missing localApp key gives an empty synonym list
     * rather than null. An explicit JSON null still yields null, which LocalAppSynonymsConfig
     * checks for.
     */
    @SerializedName("localApp")
    private LocalAppConfig mLocalApp = new LocalAppConfig();

    @SerializedName("md5")
    private String mMd5;

    public LocalAppConfig getLocalApp() {
        return mLocalApp;
    }

    public String getMd5() {
        return mMd5;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setLocalApp(LocalAppConfig localApp) {
        this.mLocalApp = localApp;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    @Override
    public String toString() {
        return "LocalAppSynonymsCoreConfig{" +
                "version:" + mVersion +
                ", localApp:" + mLocalApp +
                ", md5:" + mMd5 +
                '}';
    }

    public static class LocalAppConfig {

        @SerializedName("synonyms")
        private List<SynonymItem> mSynonyms = new ArrayList<>();

        public List<SynonymItem> getSynonyms() {
            return mSynonyms;
        }

        public void setSynonyms(List<SynonymItem> synonyms) {
            this.mSynonyms = synonyms;
        }

        @Override
        public String toString() {
            return "LocalAppConfig{" +
                    "synonyms:" + mSynonyms +
                    '}';
        }

    }

    public static class SynonymItem {

        @SerializedName("pkg_name")
        private String mPkgName;

        /**
         * The names list starts empty. LocalAppSynonymsConfig hands out a copy of it rather than
         * this list itself.
         */
        @SerializedName("synonyms_app_name")
        private List<String> mSynonymsAppName = new ArrayList<>();

        public String getPkgName() {
            return mPkgName;
        }

        public List<String> getSynonymsAppName() {
            return mSynonymsAppName;
        }

        public void setPkgName(String pkgName) {
            this.mPkgName = pkgName;
        }

        public void setSynonymsAppName(List<String> synonymsAppName) {
            this.mSynonymsAppName = synonymsAppName;
        }

        @Override
        public String toString() {
            return "SynonymItem{" +
                    "pkgName:" + mPkgName +
                    ", synonymsAppName:" + mSynonymsAppName +
                    '}';
        }

    }

}
