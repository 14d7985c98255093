/*
 * Describes one AI search resource as Gson parses it: its candidate packages, LLM query and recall
 * settings, retrieval fields, supported callers and per-package minimum versions. The candidate
 * package list drives the logic. getPackage picks one package that the access manager supports and
 * caches it, getInstallPackage narrows the list to installed packages, and
 * isPackageVersionSupported matches a package to its minimum version by list position.
 */
package com.oplus.oss.config.oss;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.AppAccessManager;
import com.oplus.oss.common.utils.AppVersionCompat;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class AIResourceConfig {
    // AI Search情况下，AI_Search最终结果中所属资源结果的占比
    @SerializedName("AiSearchFinalResultResourceRatio")
    private double mAiSearchFinalResultResourceRatio = 0;
    @SerializedName("askUI")
    private boolean mAskUI;
    @SerializedName("filterKey")
    private String mFilterKey;
    @SerializedName("llmDataType")
    private String mLlmDataType;
    @SerializedName("llmQueryType")
    private String mLlmQueryType;
    @SerializedName("llmRecallTopK")
    private Integer mLlmRecallTopK;
    /**
     * Candidate package names in preference order; mPackageSupportMinVersion is read as a parallel
     * list with the same indexes.
     */
    @SerializedName("package")
    private List<String> mPackage;
    /**
     * Cache for getPackage; once it is set, it is returned without checking support again, and no
     * shown code clears it.
     */
    private String mExistPackage = null;

    @SerializedName("recallStrategy")
    private String mRecallStrategy;
    @SerializedName("resourceClass")
    private String mResourceClass;
    @SerializedName("retrieveField")
    private List<String> mRetrieveField = new ArrayList<>();
    @SerializedName("supportCallers")
    private List<String> mSupportCallers;
    @SerializedName("TermRatio")
    private TermRatio mTermRatio;

    /**
     * The minimum version for each package, matched to mPackage by position; it is used only when
     * both lists have the same size.
     */
    @SerializedName("packageSupportMinVersion")
    private List<Integer> mPackageSupportMinVersion;

    public double getAiSearchFinalResultResourceRatio() {
        return this.mAiSearchFinalResultResourceRatio;
    }

    public String getFilterKey() {
        return this.mFilterKey;
    }

    /**
     * First asks PackageUtils about each configured package in list order. Only if none is
     * reported as installed does it scan the package manager's installed applications for names in
     * mPackage, so the fallback result follows the system's order rather than the config's.
     * Expects mPackage to be non-null.
     */
    public List<String> getInstallPackage() {
        List<String> list = new ArrayList();
        for (String str : this.mPackage) {
            if (PackageUtils.isPackageInstalled(ContextUtils.getContext(),str)) {
                list.add(str);
            }
        }
        if (list.isEmpty()) {
            for (ApplicationInfo app : ContextUtils.getContext().getPackageManager().getInstalledApplications(128)) {
                if (this.mPackage.contains(app.packageName)) {
                    list.add(app.packageName);
                }
            }
        }
        return list;
    }

    public String getLlmDataType() {
        return this.mLlmDataType;
    }

    public String getLlmQueryType() {
        return this.mLlmQueryType;
    }

    public Integer getLlmRecallTopK() {
        return this.mLlmRecallTopK;
    }

    public List<String> getOriginalPackage() {
        return this.mPackage;
    }

    /**
     * Returns the first package in mPackage that AppAccessManager supports, or the first entry if
     * none is supported, and stores the choice in mExistPackage so later calls skip the search.
     * For example, with [a, b] where only b is supported, every call returns b. Expects a
     * non-empty list.
     */
    public String getPackage() {
        if(this.mExistPackage != null) {
            return  mExistPackage;

        }
        for (String str : this.mPackage) {
            if (AppAccessManager.INSTANCE.isSupportedPackage(str)) {
                this.mExistPackage = str;
                break;
            }
        }
        if (this.mExistPackage == null) {
            this.mExistPackage = this.mPackage.get(0);
        }
        return  mExistPackage;
    }

    public String getRecallStrategy() {
        return this.mRecallStrategy;
    }

    public String getResourceClass() {
        return this.mResourceClass;
    }

    public List<String> getRetrieveField() {
        return this.mRetrieveField;
    }

    public List<String> getSupportCallers() {
        return this.mSupportCallers;
    }

    public TermRatio getTermRatio() {
        return this.mTermRatio;
    }

    public boolean isAskUI() {
        return this.mAskUI;
    }

    /**
     * An empty or null name is replaced by getPackage's choice; a null or empty package list, or a
     * name not in the list, gives false. With packages [a, b] and minimum versions [100, 200],
     * asking about b looks up index 1 and checks b against 200 through AppVersionCompat. With no
     * version list, or with lists of different sizes, any listed package passes.
     */
    public boolean isPackageVersionSupported(String packageName) {
        if (this.mPackage != null) {
            if (!this.mPackage.isEmpty()) {
                if (TextUtils.isEmpty(packageName)) {
                    packageName = getPackage();
                }

                int index = this.mPackage.indexOf(packageName);
                if (index == -1) {
                    return false;
                } else {
                    if (this.mPackageSupportMinVersion != null && !this.mPackageSupportMinVersion.isEmpty()) {
                        if (this.mPackage.size() != this.mPackageSupportMinVersion.size()) {
                            return true;
                        }

                        int supportMinVersion = this.mPackageSupportMinVersion.get(index);
                        return AppVersionCompat.isVersionSupported(ContextUtils.getContext(), supportMinVersion, packageName);
                    } else {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public void setAiSearchFinalResultResourceRatio(double ratio) {
        this.mAiSearchFinalResultResourceRatio = ratio;
    }

    public void setAskUI(boolean askUI) {
        this.mAskUI = askUI;
    }

    public void setLlmDataType(String llmDataType) {
        this.mLlmDataType = llmDataType;
    }

    public void setLlmQueryType(String llmQueryType) {
        this.mLlmQueryType = llmQueryType;
    }

    public void setRecallStrategy(String recallStrategy) {
        this.mRecallStrategy = recallStrategy;
    }

    public void setRetrieveField(List<String> retrieveField) {
        this.mRetrieveField = retrieveField;
    }

    public void setTermRatio(TermRatio termRatio) {
        this.mTermRatio = termRatio;
    }

}
