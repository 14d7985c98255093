/*
 * Loads the engine's core settings once from the OSSConfig.json asset, behind a lazily created
 * singleton, and answers capability and resource lookups from them. Construction parses and
 * validates the asset, then fills four static tables. Two of them map resource names and numeric
 * ids in each direction, one lists the names, and one keeps each built-in resource's full
 * description. External resources are later added to or removed from only the name and id tables,
 * through updateExternalResource and clearExternalResource. Most other getters delegate to the
 * parsed core config or read RUSManager's AI search settings.
 */
package com.oplus.oss.config;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.oss.OSSCoreConfig;
import com.oplus.oss.config.oss.PreloadTextParser;
import com.oplus.oss.config.oss.SupportResource;
import com.oplus.oss.config.oss.TargetComponent;
import com.oplus.oss.config.rus.RUSManager;
import com.oplus.oss.enginecore.exception.FatalException;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.server.config.ExternalConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OSS engine internal config manager.
 * <p>
 *     This class uses to get OSSConfig from assets.
 * </p>
 */
public class OSSConfig {

    private static final String TAG = "OSSConfig";
    /**
     * Sentinel returned by getResource for an unknown id; clearDMPIndexData also skips a name
     * equal to it.
     */
    public static final String INVALID_RESOURCE = "404-NOT-FOUND";
    /**
     * Sentinel id returned by getResourceId for an empty or unknown name, and checked before an id
     * is used.
     */
    public static final int INVALID_RESOURCE_ID = -1;
    /**
     * Parsed core config; never null once the constructor returns, because the constructor throws
     * otherwise.
     */
    private final OSSCoreConfig mConfig;
    /**
     * Resource names: built-in names are inserted at the position equal to their id, while
     * external names are appended.
     */
    private static final List<String> RESOURCE_LIST = new CopyOnWriteArrayList<>();
    /**
     * Name to id, with its inverse on the next line; both are updated together for built-in and
     * external resources.
     */
    private static final Map<String, Integer> RESOURCE_ID_MAP = new ConcurrentHashMap<>();
    private static final Map<Integer, String> ID_RESOURCE_ARRAY = new ConcurrentHashMap<>();
    /**
     * Full descriptions of built-in resources only, keyed by id; external updates and clears leave
     * this map untouched.
     */
    private static final Map<Integer, SupportResource> SUPPORT_RES_ARRAY = new ConcurrentHashMap<>();

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile OSSConfig sInstance;

    /**
     * 清除外部资源的索引数据和外部配置
     * @param resources 外部资源名称
     */
    public static void clearDMPIndexData(String... resources) {
        // Null or empty input only logs and returns, without waiting for app startup.
        if (resources == null || resources.length == 0) {
            DmpLog.report(TAG, "in clearDMPIndexData method, resources is empty");
            return;
        }
        // Blocks until app initialization finishes; a false result abandons the whole batch.
        if (!AppInitializer.getInstance().waitForAppReady()) {
            DmpLog.error(TAG, "AppInitializer is not available");
            return;
        }
        // Each name is handled on its own, so a skipped name does not stop the rest.
        ArrayList<String> resNames = new ArrayList<>(Arrays.asList(resources));
        DmpLog.debug(TAG, "clearDMPIndexData, resNames = " + resNames);
        resNames.forEach(resource -> {
            if (TextUtils.isEmpty(resource) || INVALID_RESOURCE.equals(resource)) {
                DmpLog.report(TAG, "resource is empty, so not clear external config resource = " + resource);
                return;
            }
            // The id is resolved through ConfigManager rather than through this class's own
            // tables.
            int resID = ConfigManager.getInstance().getResourceId(resource);
            if (resID == INVALID_RESOURCE_ID) {
                DmpLog.report(TAG, "in clearDMPIndexData method, resource: " + resource + ", resID: " + resID + " is invalid");
                return;
            }
            // A name without index config has nothing to clear, so both clearing steps are skipped
            // for it.
            if (ConfigManager.getInstance().getIndexConfig(resID) == null) {
                DmpLog.report(TAG, "in clearDMPIndexData method, resource: " + resource + " indexConfig is null");
                return;
            }
            DmpLog.debug(TAG, "start clear resourceName = " + resource + " resID = " + resID);
            // The index is cleared before the external config is dropped; both outcomes are only
            // logged, never returned.
            boolean isClear = IndexWriter.clearIndex(resID);
            int code = ConfigManager.getInstance().clearExternalConfig(resource);
            DmpLog.info(TAG, "end clear resourceName = " + resource + " resID = " + resID + " isClear = " + isClear + " code = " + code);
        });
    }

    /**
     * Private, so instances come only from getInstance. Parsing must succeed before the tables are
     * filled, since initSupportResources reads mConfig.
     */
    private OSSConfig() {
        // 读取配置文件
        this.mConfig = init();
        if (this.mConfig == null) {
            // Throwing leaves sInstance null, so a later getInstance call runs the whole load
            // again.
            throw new IllegalConfigException("Init OSSConfig failed, service degradation", 2004);
        }
        initSupportResources();
    }

    public static OSSConfig getInstance() {
        // The unlocked read serves the common case; the second check inside the lock stops two
        // threads that both saw null from building two instances.
        if(OSSConfig.sInstance == null) {
            synchronized (OSSConfig.class) {
                if(OSSConfig.sInstance == null) {
                    OSSConfig.sInstance = new OSSConfig();
                }
            }
        }
        return OSSConfig.sInstance;
    }

    private OSSCoreConfig init() {
        // Returns null, after logging which case failed, when parsing yields nothing or
        // validConfig rejects the result.
        String configJson = JsonFileReader.readAssetFile("OSSConfig.json");
        OSSCoreConfig config = GsonHelper.fromJson(configJson, OSSCoreConfig.class);
        if (config == null || !config.validConfig()) {
            DmpLog.error(TAG, "Invalid config: " +
                    (config == null ? "config is null" : "config is invalid"));
            return null;
        }
        return config;
    }

    private boolean initSupportResources() {
        final List<SupportResource> supportResources = mConfig.getSupportResources();
        for (SupportResource supportResource: supportResources) {
            // List.add(index, element) needs the id to be at most the current list size. Ids
            // listed in order 0, 1, 2 therefore put each name at its id position, while an id
            // beyond the end throws IndexOutOfBoundsException.
            RESOURCE_LIST.add(supportResource.getId(), supportResource.getResource());
            ID_RESOURCE_ARRAY.put(supportResource.getId(), supportResource.getResource());
            RESOURCE_ID_MAP.put(supportResource.getResource(), supportResource.getId());
            SUPPORT_RES_ARRAY.put(supportResource.getId(), supportResource);
        }
        return true;
    }

    public void clearExternalResource(String resourceName) {
        // An unknown name does nothing. The built-in description in SUPPORT_RES_ARRAY is kept, so
        // getSupportResource still answers for the removed id.
        Integer resId = RESOURCE_ID_MAP.get(resourceName);
        if (resId != null) {
            RESOURCE_ID_MAP.remove(resourceName);
            ID_RESOURCE_ARRAY.remove(resId);
            // Removes by value, not by index, so later names shift down one position.
            RESOURCE_LIST.remove(resourceName);
        }
    }

    public boolean updateExternalResource (String resourceName, int resourceId) {
        // A new name is appended at the end, not at resourceId, and an existing name keeps its
        // position. The latest pairing overwrites earlier entries for the same id and for the same
        // name.
        if (!RESOURCE_LIST.contains(resourceName)) {
            RESOURCE_LIST.add(resourceName);
        }
        ID_RESOURCE_ARRAY.put(resourceId, resourceName);
        RESOURCE_ID_MAP.put(resourceName, resourceId);
        return true;
    }

    public int getAiSearchFinalResultTOPK() {
        // The AI search getters read through RUSManager on every call instead of the asset config,
        // so nothing is cached here.
        return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchFinalResultTOPK();
    }

    public int getAiSearchMaxQACacheDays() {
        return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchMaxQACacheDays(); // 天
    }

    public int getAiSearchMaxQACacheNum() {
        return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchMaxQACacheNum();
    }

    public int getAiSearchMaxTextSize() {
        return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchMaxTextSize();
    }

    public int getAiSearchTopK() {
        return RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchSettings().getAiSearchTopK();
    }

    public List<String> getAlwaysAllowedResources() {
        return mConfig.getAlwaysAllowedResources();
    }

    public String getAvailableAction() {
        return mConfig.getServerStatus().getAvailableAction();
    }

    public String getDbFullAction() {
        return mConfig.getServerStatus().getDbFullAction();
    }

    public String getFatalErrorAction() {
        return mConfig.getServerStatus().getFatalErrorAction();
    }

    public int getMaxResourceSearchVersionSupported(final String resource) {
        // An unknown name throws FatalException with code 105 rather than returning a sentinel.
        final int resourceId = getResourceId(resource);
        if (resourceId == INVALID_RESOURCE_ID) {
            throw new FatalException("inner config error! can't find supported resource:" + resource,
                    105);
        } else if (ExternalConfigManager.getInstance().isExternalResourceId(resourceId)) {
            // External resources take their version from the version code of their index config.
            return ConfigManager.getInstance().getIndexConfig(resource, resourceId).getVersionCode();
        } else {
            final SupportResource sr = getSupportResource(resourceId);
            // For built-in resources each listed version string is parsed as an int and the
            // largest is taken; "1", "3", "2" gives 3. An empty list gives 0, and a non-numeric
            // entry throws NumberFormatException.
            OptionalInt max = sr.getSupportResourceSearchVersionList().stream().mapToInt(Integer::parseInt).max();
            return max.orElse(0);
        }
    }

    public List<PreloadTextParser> getPreloadTextParserList() {
        return mConfig.getPreloadTextParsers();
    }

    public String getRegion() {
        // Only the first configured region is returned; a null list gives null, while an empty
        // list throws from get(0).
        if (mConfig.getRegions() == null) {
            return null;
        }
        return mConfig.getRegions().get(0);
    }

    public String getResource(int resourceId) {
        // An unknown id gives INVALID_RESOURCE instead of null.
        return ID_RESOURCE_ARRAY.getOrDefault(resourceId, INVALID_RESOURCE);
    }

    public String getResourceAlias(final String resourceName) {
        return mConfig.getResourceAlias(resourceName);
    }

    /**
     * 获取资源ID与资源名的映射
     * @return SparseArray
     */
    public synchronized SparseArray<String> getResourceArray() {
        // Copies the concurrent map into a new SparseArray, so callers get a snapshot that later
        // updates do not change.
        DmpLog.debug(TAG, "getResourceArray, " + ID_RESOURCE_ARRAY.toString());
        SparseArray<String> sparseArray = new SparseArray<>();
        Set<Map.Entry<Integer, String>> entries = ID_RESOURCE_ARRAY.entrySet();
        if (entries == null) {
            return sparseArray;
        }
        Iterator<Map.Entry<Integer, String>> iterator = entries.iterator();
        if (iterator == null) {
            return sparseArray;
        }
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> next = iterator.next();
            Integer intKey = next.getKey();
            String stringValue = next.getValue();
            sparseArray.put(intKey, stringValue);
        }
        return sparseArray;
    }

    public int getResourceId(String resourceName) {
        // Null and empty names are rejected before the lookup, which matters because
        // ConcurrentHashMap.get throws on a null key.
        if (TextUtils.isEmpty(resourceName)) {
            return INVALID_RESOURCE_ID;
        }
        Integer id = RESOURCE_ID_MAP.get(resourceName);
        return id == null ? INVALID_RESOURCE_ID : id;
    }

    public List<String> getResourceList() {
        DmpLog.debug(TAG, "getResourceList, " + RESOURCE_LIST.toString());
        // Returns the shared list itself, not a copy; its copy-on-write type lets callers iterate
        // while names are added or removed.
        return RESOURCE_LIST;
    }

    public SupportResource getSupportResource(int resourceId) {
        return SUPPORT_RES_ARRAY.get(resourceId);
    }

    public Map<Integer, SupportResource> getSupportResources() {
        // Returns the shared static map itself, so callers see every later change to it.
        return SUPPORT_RES_ARRAY;
    }

    public TargetComponent getTargetComponent(final String serviceType) {
        return mConfig.getTargetComponent(serviceType);
    }

    public List<TargetComponent> getTargetComponentList() {
        return mConfig.getTargetComponents();
    }

    public boolean ifTextParserSupported(final String parserType) {
        final List<String> supportTextParsers = mConfig.getSupportTextParsers();
        // Same rule as the other is...Supported checks: a missing list or an empty argument means
        // unsupported, otherwise it is a plain membership test.
        return supportTextParsers != null &&
                !TextUtils.isEmpty(parserType) &&
                supportTextParsers.contains(parserType);
    }

    /**
     * 判断资源是否禁用缓存
     * @param resourceName 资源名
     * @return boolean
     */
    public boolean isCacheDisabled(String resourceName) {
        final List<String> nonCachedResources = mConfig.getNonCachedResources();
        // A null or empty list means caching is allowed for every resource.
        return nonCachedResources != null
                && !nonCachedResources.isEmpty()
                && nonCachedResources.contains(resourceName);
    }

    public boolean isClusterMethodSupported(final String method) {
        final List<String> supportClusterMethods = mConfig.getSupportClusterMethods();
        return supportClusterMethods != null &&
                !TextUtils.isEmpty(method) &&
                supportClusterMethods.contains(method);
    }

    public boolean isInterveneMethodSupported(final String method) {
        final List<String> supportInterveneMethods = mConfig.getSupportInterveneMethods();
        return supportInterveneMethods != null &&
                !TextUtils.isEmpty(method) &&
                supportInterveneMethods.contains(method);
    }

    /**
     * 判断资源名称是否已注册.
     * @param resourceName 资源名称
     * @return true: 资源名称已注册; false: 未定义该资源
     */
    public boolean isResourceSupported(String resourceName) {
        // Null is checked explicitly because ConcurrentHashMap.containsKey throws on a null key.
        if(resourceName == null) {
            return false;
        } else {
            return RESOURCE_ID_MAP.containsKey(resourceName);
        }
    }

    public boolean isSearchVersionSupported(final int searchVersion) {
        final List<Integer> searchVersionList = mConfig.getSearchVersionList();
        // Exact membership test; unlike maxSearchVersionSupported, a null list answers false
        // instead of throwing.
        return searchVersionList != null &&
                searchVersionList.contains(searchVersion);
    }

    public boolean isSimilaritySupported(final String similarity) {
        final List<String> supportSimilarities = mConfig.getSupportSimilarities();
        return supportSimilarities != null &&
                !TextUtils.isEmpty(similarity) &&
                supportSimilarities.contains(similarity);
    }

    public boolean isSortTypeSupported(final String sortType) {
        final List<String> supportSortTypes = mConfig.getSupportSortTypes();
        return supportSortTypes != null &&
                !TextUtils.isEmpty(sortType) &&
                supportSortTypes.contains(sortType);
    }

    public boolean isStatisticMethodSupported(final String method) {
        final List<String> supportStatisticsMethods = mConfig.getSupportStatisticsMethods();
        return supportStatisticsMethods != null &&
                !TextUtils.isEmpty(method) &&
                supportStatisticsMethods.contains(method);
    }

    public boolean isSupportEncryptionDatabase(String resource){
        return mConfig.isSupportEncryptionDatabase(resource);
    }

    /**
     * 获取所支持最大的搜索版本号
     * @return 搜索版本号
     */
    public synchronized int maxSearchVersionSupported() {
        // Returns the last element, so the list's order decides which version counts as the
        // maximum; a null or empty list throws.
        List<Integer> searchVersionList = mConfig.getSearchVersionList();
        DmpLog.info(TAG, "maxSearchVersionSupported:" + searchVersionList);
        return searchVersionList.get(searchVersionList.size() - 1);
    }

    public Boolean shouldApplyConstraints(final String callerPackageName) {
        final List<String> alwaysAllowedResources = getAlwaysAllowedResources();
        // True means constraints apply. That happens when the list is null or empty, or when the
        // caller's package is not listed, so only a listed package is exempt.
        return alwaysAllowedResources == null ||
                alwaysAllowedResources.isEmpty() ||
                !alwaysAllowedResources.contains(callerPackageName);
    }
}
