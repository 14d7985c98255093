/*
 * Evaluates one named block rule, read from JSON through Gson, against an input version, the
 * device OS version and a product name. parse runs three checks in a fixed order: version ranges
 * and exact versions, then the allowed OS window, then the product lists. All three share the
 * sticky mBlocked flag, so once one check sets it, the later ones return at once. Callers then ask
 * isBlocked with the rule name.
 */
package com.oplus.oss.config.oss;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.Version;
import com.oplus.oss.common.utils.VersionManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlockList {


    private static final String TAG = "BlockList";

    /**
     * These index into a two-element pair such as "100,200" or the allowOSRanges list: element 0
     * is the lower bound and element 1 the upper bound, and RANGE_SIZE is the required count.
     */
    private static final int RANGE_START = 0;
    private static final int RANGE_END = 1;
    private static final int RANGE_SIZE = 2;
    @SerializedName("name")
    private String mName;
    @SerializedName("ranges")
    private List<String> mRanges;
    @SerializedName("versions")
    private List<String> mVersions;
    @SerializedName("allowProducts")
    private List<String> mAllowProducts = new ArrayList<>();
    @SerializedName("blockProducts")
    private List<String> mBlockProducts = new ArrayList<>();
    @SerializedName("allowOSRanges")
    private List<String> mAllowOSRanges = new ArrayList<>();
    /**
     * Holds the outcome of parse. The first check that matches sets it to true, and no method here
     * turns it back to false.
     */
    private boolean mBlocked;

    /**
     * An exact match in blockProducts disables the product. Otherwise a non-empty allowProducts
     * disables every product it does not list. For example, with block [B] and allow [A, C], A and
     * C give false while B and D give true; with an empty allow list, D gives false.
     */
    public static boolean isProductDisabled(String productName, List<String> blockProducts, List<String> allowProducts) {
        // With no product name, a non-empty block list leaves the product enabled. Only an allow
        // list on its own disables it.
        if (TextUtils.isEmpty(productName)) {
            DmpLog.report(TAG, "productName is empty!");
            if (!blockProducts.isEmpty()) {
                DmpLog.info(TAG, "blockList is not empty, business is enabled");
                return false;
            }
            if (!allowProducts.isEmpty()) {
                DmpLog.info(TAG, "allowList is not empty, business is disabled");
                return true;
            }
            return false;
        }
        for (String blockProduct : blockProducts) {
            if (productName.equals(blockProduct)) {
                DmpLog.info(TAG, "isProductDisabled true:" + blockProduct);
                return true;
            }
        }
        if (allowProducts.isEmpty()) {
            return false;
        }
        for (String allowProduct : allowProducts) {
            if (productName.equals(allowProduct)) {
                DmpLog.info(TAG, "isProductDisabled false:" + allowProduct);
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks when comparing the OS version gives -1 against the minimum or 1 against the maximum.
     * It returns false only when a bound is not an integer, and in that case mBlocked is left
     * unchanged.
     */
    private boolean parseOSVersions() {
        if (mBlocked) {
            return true;
        }
        // Fewer than two entries means there is no OS restriction, and entries past the second are
        // ignored.
        if (mAllowOSRanges.size() < RANGE_SIZE) {
            DmpLog.info(TAG, "parseOSVersions not config:" + mAllowOSRanges);
            return true;
        }
        Version osVersion = VersionManager.getOplusVersion();
        try {
            Version minVersion = new Version(Integer.parseInt(mAllowOSRanges.get(RANGE_START)), 10);
            Version maxVersion = new Version(Integer.parseInt(mAllowOSRanges.get(RANGE_END)), 10);
            DmpLog.info(TAG, "parseOSVersions osVersion:" + osVersion + ", min:" + minVersion + ", max:" + maxVersion);
            if (osVersion.compareTo(minVersion) == -1 || osVersion.compareTo(maxVersion) == 1) {
                DmpLog.info(TAG, "parseOSVersions blocked by version:" + osVersion + ", allow:" + mAllowOSRanges);
                mBlocked = true;
            }
            return true;
        } catch (NumberFormatException numberFormatException) {
            DmpLog.error(TAG, "parseOSVersions error:" + DmpLog.formatThrowable(numberFormatException));
            return false;
        }
    }

    private void parseProducts(String productName, boolean isProductDisableUseRepoList) {
        if (mBlocked) {
            return;
        }
        // When either product list is set, the lists decide the result. Only when both are empty
        // does the caller's isProductDisableUseRepoList flag decide.
        if (!mAllowProducts.isEmpty() || !mBlockProducts.isEmpty()) {
            mBlocked = isProductDisabled(productName, mBlockProducts, mAllowProducts);
        } else {
            mBlocked = isProductDisableUseRepoList;
        }
        DmpLog.info(TAG, "parseProducts blocked:" + mBlocked);
    }

    /**
     * Checks the inclusive ranges first, then the exact versions, and the first match sets
     * mBlocked and returns true. A non-integer bound or version returns false at once, so parse
     * then skips the OS and product checks.
     */
    private boolean parseVersions(int inputVersion) {
        if (mBlocked) {
            return true;
        }
        if (mRanges != null) {
            for (String range : mRanges) {
                if (TextUtils.isEmpty(range)) {
                    DmpLog.report(TAG, "parse empty range");
                    continue;
                }
                // Spaces are stripped before splitting, so " 100 , 200" gives [100, 200]. With
                // that range, version 150 or 200 is blocked while 201 is not. "100,200,300" or
                // "100" has the wrong element count and is skipped with a report.
                String[] values = range.replace(" ", "").split(",");
                if (RANGE_SIZE == values.length) {
                    try {
                        int minVersion = Integer.parseInt(values[RANGE_START]);
                        int maxVersion = Integer.parseInt(values[RANGE_END]);
                        if (inputVersion >= minVersion && inputVersion <= maxVersion) {
                            DmpLog.info(TAG, "parse blocked, version:" + inputVersion + ", block range:" + minVersion + "," + maxVersion);
                            mBlocked = true;
                            return true;
                        }
                    } catch (NumberFormatException numberFormatException) {
                        DmpLog.error(TAG, "parse error, range:" + values[RANGE_START] + "," + values[RANGE_END] + ", origin:" + this + ", msg:" + DmpLog.formatThrowable(numberFormatException));
                        return false;
                    }
                } else {
                    DmpLog.report(TAG, "parse, ignore invalid range:" + range);
                }
            }
        }
        if (mVersions != null) {
            for (String version : mVersions) {
                try {
                    if (inputVersion == Integer.parseInt(version)) {
                        DmpLog.info(TAG, "parse blocked, version:" + inputVersion + ", block list:" + mVersions);
                        mBlocked = true;
                        return true;
                    }
                } catch (NumberFormatException numberFormatException) {
                    DmpLog.error(TAG, "parse error, version:" + version + ", origin:" + this + ", msg:" + DmpLog.formatThrowable(numberFormatException));
                    return false;
                }
            }
        }
        // Reached when no range or version matched, or when both lists were null.
        return true;
    }

    public List<String> getAllowOSRanges() {
        return mAllowOSRanges;
    }

    public List<String> getAllowProducts() {
        return mAllowProducts;
    }

    public List<String> getBlockProducts() {
        return mBlockProducts;
    }

    public String getName() {
        return mName;
    }

    public List<String> getRanges() {
        return mRanges;
    }

    public List<String> getVersions() {
        return mVersions;
    }

    /**
     * True only for the rule whose name matches and only after parse has set the flag; a null
     * mName never matches.
     */
    public boolean isBlocked(String name) {
        return mName != null && mName.equals(name) && mBlocked;
    }

    /**
     * Returns false when a version or OS bound failed to parse and true otherwise; read the
     * blocked outcome itself through isBlocked.
     */
    public boolean parse(int inputVersion, String productName, boolean isProductDisableUseRepoList) {
        DmpLog.info(TAG, "parse version:" + inputVersion + ", name:" + mName + ", product:" + productName);
        try {
            if (parseVersions(inputVersion)) {
                if (!parseOSVersions()) {
                    return false;
                }
                parseProducts(productName, isProductDisableUseRepoList);
                return true;
            }
        } finally {
            mRanges = null;
            mVersions = null;
            mAllowProducts = null;
            mBlockProducts = null;
        }
        return false;
    }

    public void setAllowOSRanges(List<String> allowOSRanges) {
        mAllowOSRanges = allowOSRanges;
    }

    public void setAllowProducts(List<String> allowProducts) {
        mAllowProducts = allowProducts;
    }

    public void setBlockProducts(List<String> blockProducts) {
        mBlockProducts = blockProducts;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setRanges(List<String> ranges) {
        mRanges = ranges;
    }

    public void setVersions(List<String> versions) {
        mVersions = versions;
    }

    @NotNull
    @Override
    public String toString() {
        return "[name:" + mName + ", ranges:" + mRanges + ", versions:" + mVersions + ", blocked:" + mBlocked + ", mAllowProducts:" + mAllowProducts + ", mBlockProducts:" + mBlockProducts + "]";
    }

}
