/*
 * Holds the AI search configuration parsed by Gson and decides whether AI search may run on this
 * device. isAiSearchAllowed combines the product allow and block lists, the brand allow list and
 * an OS version range, and logs which check failed. isSdkVersionBlocked tests a caller's SDK
 * version against "min,max" ranges. Resources come from three maps: internal ones are filtered by
 * package support into a cached map, getAllResourceConfig merges external ones over them, and
 * cloud ones are looked up separately by resource type.
 */
package com.oplus.oss.config.oss;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.AppAccessManager;
import com.oplus.oss.common.utils.BrandUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.Version;
import com.oplus.oss.common.utils.VersionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AiSearch {


    private static final String TAG = "AiSearch.BlockList";

    private static final int RANGE_END = 1;

    /**
     * The number of parts a valid range must have, both in the OS range list and in each
     * comma-split SDK range string.
     */
    private static final int RANGE_SIZE = 2;

    private static final int RANGE_START = 0;

    /**
     * Cache of the internal resources whose package AppAccessManager supports; getAiSearchResource
     * returns this same live map, so every caller sees and shares one instance.
     */
    private final Map<String, AIResourceConfig> mResources;
    @SerializedName("AiSearchSettings")
    private AiSearchSettings mAiSearchSettings;
    @SerializedName("allowBrands")
    private List<String> mAllowBrands;
    @SerializedName("allowOSRanges")
    private List<String> mAllowOSRanges;
    @SerializedName("allowProducts")
    private List<String> mAllowProducts;

    @SerializedName("blockProducts")
    private List<String> mBlockProducts;

    @SerializedName("cloudResource")
    private Map<String, AIResourceConfig> mCloudResources;


    @SerializedName("externalResource")
    private Map<String, AIResourceConfig> mExternalResources;
    @SerializedName("name")
    private String mName;

    @SerializedName("aiAskEnable")
    private boolean mAiAskEnable = true;

    @SerializedName("aiSearchEnable")
    private boolean mAiSearchEnable = true;

    @SerializedName("qaCacheEnable")
    private boolean mQACacheEnable = false;

    @SerializedName("internalResource")
    private final Map<String, AIResourceConfig> mRusResources;

    @SerializedName("recommendQueryConfig")
    private RecommendQueryConfig mRecommendQueryConfig;

    @SerializedName("sdkRanges")
    private final List<String> mSdkRanges;


    /**
     * Every list and map starts empty rather than null, so the allow and block checks can call
     * isEmpty and contains on fields that are absent from the JSON. mRecommendQueryConfig stays
     * null until getRecommendQueryConfig supplies a default.
     */
    public AiSearch() {
        mRusResources = new HashMap<>();
        mResources = new ConcurrentHashMap<>();
        mSdkRanges = new ArrayList<>();
        mAllowProducts = new ArrayList<>();
        mBlockProducts = new ArrayList<>();
        mAllowOSRanges = new ArrayList<>();
        mAllowBrands = new ArrayList<>();
        mExternalResources = new HashMap<>();
        mCloudResources = new HashMap<>();
        mRecommendQueryConfig = null;
    }

    /**
     * An empty allow list admits every brand. Otherwise the device brand is lower-cased before the
     * lookup, so entries must be in lower case to match.
     */
    private boolean isBrandAllowed() {
        if (mAllowBrands.isEmpty()) {
            DmpLog.info("AiSearch.BlockList", "brands not config, pass");
            return true;
        }

        String brand = BrandUtils.getBrand().toLowerCase();
        DmpLog.info("AiSearch.BlockList", "brand block: " + brand + " allow " + mAllowBrands);

        return mAllowBrands.contains(brand);
    }

    /**
     * Only the first two entries count, read as decimal integers that give the lowest and highest
     * allowed OS version. An empty list passes, while a single entry or a non-numeric entry fails.
     * The device version passes unless compareTo returns -1 against the minimum or 1 against the
     * maximum.
     */
    private boolean isOSVersionAllowed() {
        if (mAllowOSRanges.size() < RANGE_SIZE) {
            if (mAllowOSRanges.isEmpty()) {
                DmpLog.info("AiSearch.BlockList", "OSVersions not config, pass");
                return true;
            }

            DmpLog.info("AiSearch.BlockList", "parseOSVersions not config:" + mAllowOSRanges);
            return false;
        }

        Version osVersion = VersionManager.getOplusVersion();
        try {
            Version minVersion = new Version(Integer.parseInt(mAllowOSRanges.get(0)), 10);
            Version maxVersion = new Version(Integer.parseInt(mAllowOSRanges.get(1)), 10);
            DmpLog.info("AiSearch.BlockList", "parseOSVersions osVersion:" + osVersion + ", min:" + minVersion + ", max:" +
                    maxVersion);
            if (osVersion.compareTo(minVersion) != -1 && osVersion.compareTo(maxVersion) != 1) {
                return true;
            }

            DmpLog.info("AiSearch.BlockList", "parseOSVersions blocked by version:" + osVersion + ", allow:" + mAllowOSRanges);
            return false;
        } catch (NumberFormatException e) {
            DmpLog.error("AiSearch.BlockList", "parseOSVersions error:" + DmpLog.formatThrowable(e));
            return false;
        }
    }
    @SerializedName("supportLang")
    private List<String> mSupportLang;

    /**
     * A null package list lets every caller use AI ask, while an empty list lets none.
     */
    public boolean canAccessAIAsk(String pkg){
        if(mSupportAccessAIAskPackages == null){
            return true;
        }
        return mSupportAccessAIAskPackages.contains(pkg);
    }

    /**
     * On first use, fills the cache from the internal resources, keeping those whose chosen
     * package AppAccessManager supports. Once the cache holds anything, it is returned unchanged;
     * if no resource qualifies, the filter runs again on each call. synchronized stops two
     * concurrent first calls from filling the map at the same time.
     */
    public synchronized Map<String, AIResourceConfig> getAiSearchResource() {
        if (!this.mResources.isEmpty()) {
            return this.mResources;
        }
        this.mRusResources.forEach((resource, config) -> {
            if (AppAccessManager.INSTANCE.isSupportedPackage(config.getPackage())) {
                this.mResources.put(resource, config);
            }
        });
        return this.mResources;
    }

    public AiSearchSettings getAiSearchSettings() {
        return this.mAiSearchSettings;
    }

    public Map<String, AIResourceConfig> getAllCloudResource() {
        return this.mCloudResources;
    }

    /**
     * Copies the filtered internal resources into a new map and then adds the external ones, so an
     * external entry replaces an internal one with the same key. Changing the result does not
     * touch the cache.
     */
    public Map<String, AIResourceConfig> getAllResourceConfig() {
        Map<String, AIResourceConfig> allconfig = new HashMap<>(getAiSearchResource());
        if (this.mExternalResources != null) {
            allconfig.putAll(this.mExternalResources);
        }
        return allconfig;
    }

    public List<String> getAllowBrands() {
        return this.mAllowBrands;
    }

    public List<String> getAllowOSRanges() {
        return this.mAllowOSRanges;
    }

    public List<String> getAllowProducts() {
        return this.mAllowProducts;
    }

    public List<String> getBlockProducts() {
        return this.mBlockProducts;
    }

    /**
     * Returns null both when no cloud resources are configured and when the type is not among
     * them.
     */
    public AIResourceConfig getCloudResourceConfig(String resourceType) {
        if (this.mCloudResources == null || this.mCloudResources.isEmpty()) {
            return null;
        }
        return this.mCloudResources.get(resourceType);
    }

    public Map<String, AIResourceConfig> getExternalResources() {
        return this.mExternalResources;
    }

    public String getName() {
        return this.mName;
    }
    public boolean getQACacheEnable(){
        return mQACacheEnable;
    }
    /**
     * Creates and stores a default RecommendQueryConfig the first time none is configured, so
     * later calls return the same instance.
     */
    public RecommendQueryConfig getRecommendQueryConfig() {
        if (this.mRecommendQueryConfig == null) {
            DmpLog.debug("AiSearch.BlockList", "use default RecommendQueryConfig");
            this.mRecommendQueryConfig = new RecommendQueryConfig();
        }
        return this.mRecommendQueryConfig;
    }

    public List<String> getSdkRanges() {
        return this.mSdkRanges;
    }

    public List<String> getSupportAccessAIAskPackages(){
        return mSupportAccessAIAskPackages;
    }
    public List<String> getSupportLang(){
        return mSupportLang;
    }

    @SerializedName("supportAccessAIAskPackages")
    private List<String> mSupportAccessAIAskPackages;
    @SerializedName("tokenizeStrategies")
    private List<String> mTokenizeStrategies;
    public List<String> getTokenizeStrategies(){
        return mTokenizeStrategies;
    }
    public boolean isAiAskEnable() {
        return this.mAiAskEnable;
    }

    /**
     * All four checks run even after one fails, so the report can list each result. A product on
     * the block list fails twice: isProductAllowed already rejects it when the allow list is
     * empty, and the separate block check rejects it in every case, even when the product is also
     * on the allow list.
     */
    public boolean isAiSearchAllowed(String product) {
        boolean isProductAllowed = isProductAllowed(product);
        boolean isNotProductBlocked = !isProductBlocked(product);
        boolean isBrandAllowed = isBrandAllowed();
        boolean isOSVersionAllowed = isOSVersionAllowed();
        boolean allowed = true;
        if (!(isProductAllowed && isNotProductBlocked && isBrandAllowed && isOSVersionAllowed)) {
            allowed = false;
        }

        if (!allowed) {
            DmpLog.report("AiSearch.BlockList", "isAiSearchAllowed: AI Search is not allowed, isProductAllowed:" +
                    isProductAllowed + ", isNotProductBlocked:" + isNotProductBlocked + ", isBrandAllowed:" + isBrandAllowed + ", isOSVersionAllowed:" + isOSVersionAllowed);

        }
        return allowed;
    }

    public boolean isAiSearchEnable() {
        return this.mAiSearchEnable;
    }

    public boolean isCloudResource(String resourceType) {
        if (this.mCloudResources == null || this.mCloudResources.isEmpty()) {
            return false;
        }
        return this.mCloudResources.containsKey(resourceType);
    }

    /**
     * An empty allow list falls back to the block list; a non-empty allow list admits only the
     * listed products and ignores the block list here.
     */
    public boolean isProductAllowed(String product) {
        boolean isAllow;
        if (this.mAllowProducts.isEmpty()) {
            isAllow = !isProductBlocked(product);
        } else {
            isAllow = this.mAllowProducts.contains(product);
        }
        if (!isAllow) {
            DmpLog.report("AiSearch.BlockList", "isProductAllowed: AI Search is not allowed, mAllowProducts.isEmpty: " + this.mAllowProducts.isEmpty());
        }
        return isAllow;
    }

    public boolean isProductBlocked(String product) {
        return this.mBlockProducts.contains(product);
    }

    /**
     * Each entry is a "min,max" string with spaces removed, and both ends are inclusive; for
     * example, "20, 25" blocks versions 20 through 25. Empty entries and entries that do not split
     * into exactly two parts are skipped. A part that is not a number ends the whole check with
     * false, so later ranges are not tested.
     */
    public boolean isSdkVersionBlocked(int version) {
        if (this.mSdkRanges != null) {
            for (String sr : this.mSdkRanges) {
                if (TextUtils.isEmpty(sr)) {
                    DmpLog.report("AiSearch.BlockList", "parse empty sdk range");
                } else {
                    String[] ranges = sr.replace(" ", "").split(",");
                    if (RANGE_SIZE == ranges.length) {
                        try {
                            int min = Integer.parseInt(ranges[0]);
                            int max = Integer.parseInt(ranges[1]);
                            if (version >= min && version <= max) {
                                DmpLog.info("AiSearch.BlockList", "parse sdk blocked, version:" + version + ", sdk block range:" + min + "," + max);
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            DmpLog.error("AiSearch.BlockList", "sdk range parse error, range:" + ranges[0] + "," + ranges[1] + ", origin:" + this + ", msg:" + DmpLog.formatThrowable(e));
                            return false;
                        }
                    } else {
                        DmpLog.report("AiSearch.BlockList", "sdk parse, ignore invalid range:" + sr);
                    }
                }
            }
        }
        return false;
    }

    public void setAiAskEnable(boolean isAiAskEnable) {
        this.mAiAskEnable = isAiAskEnable;
    }

    public void setAiSearchEnable(boolean isAiSearchEnable) {
        this.mAiSearchEnable = isAiSearchEnable;
    }

    public void setAllowBrands(List<String> allowBrands) {
        this.mAllowBrands = allowBrands;
    }

    public void setAllowOSRanges(List<String> list) {
        this.mAllowOSRanges = list;
    }

    public void setAllowProducts(List<String> list) {
        this.mAllowProducts = list;
    }

    public void setBlockProducts(List<String> blockProducts) {
        this.mBlockProducts = blockProducts;
    }

    public void setExternalResource(Map<String, AIResourceConfig> map) {
        this.mExternalResources = map;
    }

    public void setName(String name) {
        this.mName = name;
    }
    public void setQACacheEnable(boolean enable){
        mQACacheEnable = enable;
    }

    public void setRecommendQueryConfig(RecommendQueryConfig config) {
        this.mRecommendQueryConfig = config;
    }
}
