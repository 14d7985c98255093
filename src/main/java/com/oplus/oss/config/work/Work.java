/*
 * Configuration for one named work: creation gating through Create, WorkManager constraints from
 * Entry, batch limits from MoreBatch, and scheduling fields such as term, initial delay, chaining
 * and expedited. canCreate and canDoWork apply sell-mode and system-load gates before handing off
 * to Create. canExecMoreBatch hands off to MoreBatch with this work's name and one-time limit.
 * onCreateSuccess notifies Create and then sets the success flag. validConfig checks the name, the
 * term and the nested parts.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;
import android.util.Pair;

import androidx.work.Constraints;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.scene.SystemLoadMonitor;
import com.oplus.oss.common.system.SystemProps;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;

public class Work {

    public static final int ZERO_INITIAL_DELAY = 0;

    private static final String TAG = "Work";

    @SerializedName("work")
    private String mWorkName;

    @SerializedName("entry")
    private Entry mEntry;

    @SerializedName("moreBatch")
    private MoreBatch mMoreBatch;

    @SerializedName("create")
    private Create mCreate;

    @SerializedName("reportId")
    private boolean mReportId = false;

    @SerializedName("chained")
    private boolean mChained = false;

    /**
     * Defaults to "long" when the key is absent; validWorkTerm accepts only long, medium or short.
     */
    @SerializedName("workTerm")
    private String mWorkTerm = "long";

    private boolean mCreateSuccess = false;

    @SerializedName("initialDelay")
    private int mInitialDelay = 10;

    /**
     * 0 means no count limit, because MoreBatch.judgeWorkLimit skips the check for 0.
     */
    @SerializedName("workOneTimeLimit")
    private int mWorkOneTimeLimit = 0;

    //立即执行job
    @SerializedName("expedited")
    private boolean mExpedited = false;
    /**
     返回值同 MoreBatch#canExecMoreBatch，未配置moreBatch时返回0
     */
    public int canExecMoreBatch(String methodName, String resName) {
        // Without a MoreBatch config there are no batch limits, so this returns 0.
        if (mMoreBatch == null) {
            return 0;
        }

        return mMoreBatch.canExecMoreBatch(methodName, resName, mWorkName);
    }

    /**
     * This form adds the count check against mWorkOneTimeLimit, which returns 4 when the limit is
     * exceeded.
     */
    public int canExecMoreBatch(String methodName, String resName, int workNum) {
        if (mMoreBatch == null) {
            return 0;
        }

        return mMoreBatch.canExecMoreBatch(methodName, resName, mWorkName, workNum, mWorkOneTimeLimit);
    }

    private boolean validCreate() {
        return mCreate == null || mCreate.validConfig();
    }

    private boolean validMoreBatch() {
        return mMoreBatch == null || mMoreBatch.validConfig();
    }

    private boolean validWorkTerm() {
        // A null or empty term fails validation.
        if (TextUtils.isEmpty(mWorkTerm)) {
            return false;
        }
        switch (mWorkTerm) {
            case "long":
            case "medium":
            case "short":
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     0：能创建;
     8：index工作被禁止
     10：系统高负载
     其余由 Create#canCreate 返回
     */

    public Pair<Integer, String> canCreate(String resName, String methodName) {
        // This runs first, so in a debug build with this property set, creation is blocked even in
        // sell mode.
        if (DmpLog.isApkInDebug() && SystemProps.getBoolean("debug.dmp.index.disable", false)) {
            DmpLog.report(TAG, "index work is disabled, can't create work");
            return new Pair<>(8, "indexWorkIsDisabled");
        }

        // Sell mode allows creation before the load check, so high load does not block it.
        if (DMPInfo.getInstance().isSellMode()) {
            DmpLog.info(TAG, "sell mode, can create work");
            return new Pair<>(0, "isSellMode");
        }
        //是否加急
        if (!mExpedited && SystemLoadMonitor.isSystemHighLoad()) {
            DmpLog.report(TAG, "system is high load now,can't create work");
            return new Pair<>(10, "isSystemHighLoad");
        }

        if (mCreate == null) {
            return new Pair<>(0, "createIsNull");
        }

        // Create returns its own code and reason pair.
        return mCreate.canCreate(resName, methodName, mWorkName);
    }

    public boolean canDoWork(String methodName) {
        if (DMPInfo.getInstance().isSellMode()) {
            DmpLog.info(TAG, "sell mode, can do work");
            return true;
        }
        //是否加急
        if (!mExpedited && SystemLoadMonitor.isSystemHighLoad()) {
            DmpLog.report(TAG, "system is high load now,can't do work");
            return false;
        }

        // Here Create only checks temperature and the first element of its pair is used; unlike
        // canCreate, there is no debug switch.
        return mCreate == null || mCreate.judgeTemperature(methodName).first;
    }

    public boolean getChained() {
        return mChained;
    }

    public Constraints getConstraints() {
        if (mEntry != null) {
            //call entry 返回constraint
            return mEntry.getConstraints();
        }

        // The default configuration is used if no entry is configured.
        return new Constraints.Builder().setRequiresBatteryNotLow(true).setRequiresStorageNotLow(false).build();
    }

    public Create getCreate() {
        return mCreate;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public int getInitialDelay() {
        return mInitialDelay;
    }

    public MoreBatch getMoreBatch() {
        return mMoreBatch;
    }

    public boolean getReportId() {
        return mReportId;
    }

    public String getWork() {
        return mWorkName;
    }

    public int getWorkOneTimeLimit() {
        return mWorkOneTimeLimit;
    }

    public String getWorkTerm() {
        return mWorkTerm;
    }

    public boolean isCreateSuccess() {
        return mCreateSuccess;
    }

    public boolean isExpedited() {
        return mExpedited;
    }

    public void onCreateSuccess(String methodName, String resName) {
        if (mCreate != null) {
            mCreate.onCreateSuccess(methodName, resName, mWorkName);
        }

        // The flag is set even when mCreate is null, after Create has been notified.
        mCreateSuccess = true;
    }

    public void setChained(boolean chained) {
        mChained = chained;
    }

    public void setCreate(Create create) {
        mCreate = create;
    }

    public void setCreateSuccess(boolean createSuccess) {
        mCreateSuccess = createSuccess;
    }

    public void setEntry(Entry entry) {
        mEntry = entry;
    }

    public void setExpedited(boolean expedited) {
        mExpedited = expedited;
    }

    public void setInitialDelay(int initialDelay) {
        mInitialDelay = initialDelay;
    }

    public void setMoreBatch(MoreBatch moreBatch) {
        mMoreBatch = moreBatch;
    }

    public void setReportId(boolean reportId) {
        mReportId = reportId;
    }

    public void setWork(String workName) {
        mWorkName = workName;
    }

    public void setWorkOneTimeLimit(int workOneTimeLimit) {
        mWorkOneTimeLimit = workOneTimeLimit;
    }

    public void setWorkTerm(String workTerm) {
        mWorkTerm = workTerm;
    }

    @Override
    public String toString() {
        return "Work{" +
                "mWorkName=" + mWorkName +
                ", mWorkTerm=" + mWorkTerm +
                ", mReportId=" + mReportId +
                ", mCreate=" + mCreate +
                ", mEntry=" + mEntry +
                ", mMoreBatch=" + mMoreBatch +
                ", mChained=" + mChained +
                ", mInitialDelay=" + mInitialDelay +
                ", mWorkOneTimeLimit=" + mWorkOneTimeLimit +
                '}';
    }

    public boolean validConfig() {
        // The checks short-circuit in order: name, term, Create, then MoreBatch; Entry is not
        // validated.
        return !TextUtils.isEmpty(mWorkName)
                && validWorkTerm()
                && validCreate()
                && validMoreBatch();
    }
}
