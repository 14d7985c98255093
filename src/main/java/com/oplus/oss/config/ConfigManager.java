/*
 * Loads, caches and serves per-resource configuration (resource, index, chunk, work, asset and LLM
 * request configs) through one lazily created singleton. Most getters turn a resource name into an
 * id, or an id into a name, through the OSS config, then check a static SparseArray cache and
 * build the entry on first use. Externally registered resources come from JSON held by the
 * external config manager and are parsed into index, work and chunk configs in one step. The
 * static caches are shared by all callers; RESOURCE_CONFIG_ARRAY's monitor also guards writes to
 * INDEX_CONFIG_ARRAY. initialize must have set the RUS, OSS and external managers before the
 * instance getters are usable.
 */
package com.oplus.oss.config;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.bussiness.WhiteListConfig;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.ReflectionHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.IllegalConfigException;
import com.oplus.oss.common.utils.AppAccessManager;
import com.oplus.oss.common.utils.BrandUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.config.llmrequest.LLMRequestConfig;
import com.oplus.oss.config.oss.TargetComponent;
import com.oplus.oss.config.resource.UriContent;
import com.oplus.oss.config.rus.RUSConfig;
import com.oplus.oss.config.rus.RUSManager;
import com.oplus.oss.config.theme.ThemeConfigParser;
import com.oplus.oss.config.work.WorkCoreConfig;
import com.oplus.oss.server.config.CountConfig;
import com.oplus.oss.server.config.ConfigBundle;
import com.oplus.oss.server.config.ExternalConfigManager;
import com.oplus.oss.util.TravelCollectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 模块的配置管理器，统一管理模块配置信息
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";

    /* 资源索引起始值 */
    private static final int START_RES_INDEX = 1;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ConfigManager sInstance;
    /**
     * Each SparseArray below is keyed by the resource id from the OSS config, is static, and fills
     * lazily on first lookup for that id.
     */
    private static final SparseArray<ResourceConfig> RESOURCE_CONFIG_ARRAY = new SparseArray<>();
    private static final SparseArray<IndexConfig> INDEX_CONFIG_ARRAY = new SparseArray<>();
    private static final SparseArray<WorkConfig> WORK_CONFIG_ARRAY = new SparseArray<>();
    private static final SparseArray<ChunkConfig> CHUNK_CONFIG_SPARSE_ARRAY = new SparseArray<>();
    /**
     * Keyed by request id string rather than resource id; entries are created on demand in
     * getLLMRequestConfig and never removed here.
     */
    private static final HashMap<String, LLMRequestConfig> LLM_REQUEST_CONFIG_SPARSE_ARRAY = new HashMap<>();
    private static final SparseArray<AssetConfig> ASSET_CONFIG_SPARSE_ARRAY = new SparseArray<>();
    // 资源processor method缓存，按类名、方法名索引
    private static final Map<String, Map<String, Method>> RES_PROCESSOR_MAP = new HashMap<>();
    /**
     * Caches only a positive answer; a false result is not remembered, so later calls rescan the
     * field array until the field appears.
     */
    private static boolean sHasVectorMultilingual = false;

    /**
     * These lazily fetched singletons are volatile because their getters use double-checked
     * locking.
     */
    private volatile CompatConfig mCompatConfig;
    private volatile OCRConfig mOCRConfig;
    /**
     * The RUS manager and OSS config are both set in initialize; isInitSuccess treats the manager
     * as ready only when both are non-null.
     */
    private RUSManager mRusManager;
    private OSSConfig mOssConfig;
    // 全局规则配置
    private volatile RuleConfig mRuleConfig;
    // 监听配置
    private volatile ListenConfig mListenConfig;
    // 外部文件配置管理器
    private ExternalConfigManager mExternalConfigManager;
    // 主题设置配置解析器
    private volatile ThemeConfigParser mThemeConfigParser;

    /**
     * The three note getters share one test: the alternate package prefix is returned only when
     * the region is "export" and the brand string matches; every other case falls back to the
     * default note package with the same suffix.
     */
    public static String getNoteAttachmentResource() {
        if ("export".equals(OSSConfig.getInstance().getRegion()) && BrandUtils.getBrand().equals("OnePlus")) {
            return "com.oneplus.note#attachment";
        }
        return "com.coloros.note#attachment";
    }

    public static String getNoteResource() {
        if ("export".equals(OSSConfig.getInstance().getRegion()) && BrandUtils.getBrand().equals("OnePlus")) {
            return "com.oneplus.note#note";
        }
        return "com.coloros.note#note";
    }

    public static String getNoteTodoResource() {
        if ("export".equals(OSSConfig.getInstance().getRegion()) && BrandUtils.getBrand().equals("OnePlus")) {
            return "com.oneplus.note#todo";
        }
        return "com.coloros.note#todo";
    }

    /**
     * Goes through getInstance, so the first call builds the singleton and runs initialize.
     */
    public static OSSConfig getOssConfig() {
        return getInstance().mOssConfig;
    }

    /**
     * Todo资源需要根据能力来选择
     *
     * @return 返回与该版本匹配的todo
     */
    public static String getSupportedTodoResource() {
        return AppAccessManager.INSTANCE.isCalendarTodoSupported() ? "calendarTodo" : getNoteTodoResource();
    }

    /**
     * 是否配置了多语言向量字段（vectorMultilingual）
     *
     * @return true: 有
     * false: 没有
     */
    public static boolean hasVectorMultilingual() {
        // Loads the index config of the AIMemory donate resource, building it on first use through
        // getIndexConfig.
        ConfigManager configManager = getInstance();
        IndexConfig indexConfig = configManager.getIndexConfig("com.oplus.aimemory#donate_AIMemory");
        if (indexConfig == null) {
            DmpLog.report(TAG, "hasVectorMultilingual indexConfig is null");
            return false;
        }
        SparseArray<IFieldConfig> sparseArray = indexConfig.getFieldConfigArray();
        if (sparseArray == null || sparseArray.size() == 0) {
            DmpLog.report(TAG, "hasVectorMultilingual sparseArray is null");
            return false;
        }
        // Checked after the null and empty tests, so a missing config or empty field array still
        // returns false even when an earlier call set the flag.
        if (sHasVectorMultilingual) {
            return true;
        }

        // Scans the fields linearly; the first field named "vectorMultilingual" sets the flag, so
        // later calls skip this loop.
        for (int i = 0; i < sparseArray.size(); i++) {
            IFieldConfig fieldConfig = sparseArray.valueAt(i);
            if ("vectorMultilingual".equals(fieldConfig.getFieldName())) {
                sHasVectorMultilingual = true;
                return true;
            }
        }
        return false;
    }

    /**
     * 配置管理器的初始化
     *
     * @param isAsync 未初始化成功时是否重新初始化
     * @return 初始化结果
     */
    public static boolean init(boolean isAsync) {
        // getInstance runs initialize once through the constructor; this call only adds a retry.
        ConfigManager configManager = getInstance();
        boolean isInitSuccess = configManager.isInitSuccess();
        // Retries only when the first attempt failed and the caller passes true; otherwise the
        // current state comes back unchanged.
        if (!isInitSuccess && isAsync) {
            isInitSuccess = configManager.initialize();
        }
        return isInitSuccess;
    }

    private ConfigManager() {
        // A failed initialize leaves the manager fields null rather than throwing, so the
        // singleton is still created and init(true) can retry later.
        initialize();
    }

    public static ConfigManager getInstance() {
        if (sInstance == null) {
            synchronized (ConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new ConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the asset config for one resource id; -1 (the id for an unknown resource) is ignored,
     * so nothing is stored under it.
     */
    private void initAssetConfig(String resName, int resId) {
        if (resId == -1) {
            return;
        }
        SparseArray<AssetConfig> sparseArray = ASSET_CONFIG_SPARSE_ARRAY;
        // The check and the put share one lock on the cache, so two threads asking for the same id
        // create only one AssetConfig.
        synchronized (sparseArray) {
            if (!sparseArray.contains(resId)) {
                AssetConfig assetConfig = new AssetConfig(resName, resId);
                sparseArray.put(resId, assetConfig);
            } else {
                DmpLog.info(TAG, "initAssetConfig, has initialized:" + resName);
            }
        }
    }

    /**
     * Same create-once pattern as initAssetConfig, but no -1 guard: an unknown resource is still
     * stored under its id.
     */
    private void initChunkConfig(String resName, int resId) {
        SparseArray<ChunkConfig> sparseArray = CHUNK_CONFIG_SPARSE_ARRAY;
        synchronized (sparseArray) {
            if (!sparseArray.contains(resId)) {
                ChunkConfig chunkConfig = new ChunkConfig(resName, resId);
                sparseArray.put(resId, chunkConfig);
            } else {
                DmpLog.info(TAG, "initChunkConfig, has initialized:" + resName);
            }
        }
    }

    /**
     * Synchronized on the instance; the private setExternalConfig locks the same monitor again,
     * which is allowed because Java monitors are reentrant.
     */
    private synchronized boolean initExternalConfig(String resource) {
        String externalConfig = mExternalConfigManager.loadIndexConfigJson(resource);
        // No stored JSON for the resource counts as success, so the caller just finds nothing in
        // the caches afterwards.
        if (TextUtils.isEmpty(externalConfig)) {
            DmpLog.report(TAG, "initExternalConfig no config for:" + resource);
            return true;
        }
        // Applies the JSON without saving it again (saveConfig false) because it was just loaded
        // from storage; only result code 0 counts as success.
        int ret = setExternalConfig(resource, externalConfig, false);
        return ret == 0;
    }

    /**
     * 初始化资源配置与索引配置
     *
     * @param resName 数据源资源名称
     * @param resId   数据源资源id
     */
    private void initResourceIndexConfig(String resName, int resId) {
        SparseArray<ResourceConfig> resConfigSparseArray = RESOURCE_CONFIG_ARRAY;
        // The lock on RESOURCE_CONFIG_ARRAY also covers INDEX_CONFIG_ARRAY, matching the writes in
        // setExternalConfig and clearExternalConfig.
        synchronized (resConfigSparseArray) {
            // 判断resId的配置是否加载过，如果加载过则直接跳过
            SparseArray<IndexConfig> indexSparseArray = INDEX_CONFIG_ARRAY;
            // Either cache already holding the id counts as loaded, so an external index config
            // stored under this id also stops a rebuild here.
            if (indexSparseArray.contains(resId) || resConfigSparseArray.contains(resId)) {
                DmpLog.info(TAG, "initResourceIndexConfig, has initialized:" + resName);
                return;
            }
            DmpLog.info(TAG, "initResourceIndexConfig for resource: " + resName + ",id:" + resId);
            ResourceConfig resourceConfig = new ResourceConfig(resName, resId);
            // Both configs must validate before either is cached, so the two caches always get
            // their entries for an id as a pair, or neither.
            if (!resourceConfig.validConfig()) {
                DmpLog.report(TAG, "initResourceConfig failed for " + resName);
                return;
            }
            IndexConfig indexConfig = new IndexConfig(resName, resId, true);
            if (!indexConfig.validConfig()) {
                DmpLog.report(TAG, "initIndexConfig failed for " + resName);
                return;
            }

            // Processor methods are resolved before the configs are published, so a caller that
            // finds the ResourceConfig can look up its processors through getProcessor.
            initResourceProcessors(resourceConfig);
            indexSparseArray.put(resId, indexConfig);
            resConfigSparseArray.put(resId, resourceConfig);
            // The chunk config is created only after a successful index load; getChunkconfig can
            // also create it on demand.
            initChunkConfig(resName, resId);
        }
    }

    // 初始化Processor并缓存反射获取的Processor method
    private void initResourceProcessors(ResourceConfig resourceConfig) {
        // Each UriContent names a processor by short class name and method name; the short name is
        // mapped to a full class through ClassConfig and the method is found by reflection.
        List<UriContent> uriContents = resourceConfig.getUriContents();
        for (UriContent uriContent : uriContents) {
            String processorClass = uriContent.getProcessorClass();
            String processorMethod = uriContent.getProcessorMethod();
            Map<String, Method> methodMap = RES_PROCESSOR_MAP.get(processorClass);
            // A new inner map is stored in RES_PROCESSOR_MAP only after at least one method
            // resolves, so a class that never resolves never gets an entry.
            if (methodMap == null) {
                methodMap = new HashMap<>();
            }
            if (!methodMap.containsKey(processorMethod)) {
                String fullyQualifiedClass = ClassConfig.getClass(processorClass);
                if (!TextUtils.isEmpty(fullyQualifiedClass)) {
                    // The processor is looked up with a single Object[] parameter; a method with
                    // any other signature is not found and is logged.
                    Method method = ReflectionHelper.getMethod(fullyQualifiedClass, processorMethod, new Class<?>[]{Object[].class});
                    if (method == null) {
                        DmpLog.error(TAG, "Reflection.getMethod for " + processorClass + "/" + processorMethod + " failed, fullyQualifiedClass: " + fullyQualifiedClass);
                        // A failed lookup skips only this UriContent; the remaining entries are
                        // still resolved.
                        continue;
                    }
                    methodMap.put(processorMethod, method);
                } else {
                    DmpLog.error(TAG, "Reflection.getMethod for " + processorClass + "/" + processorMethod + " failed, fullyQualifiedClass: " + fullyQualifiedClass);
                    continue;
                }
                RES_PROCESSOR_MAP.put(processorClass, methodMap);
            }
        }
    }

    /**
     * 初始化指定资源的调度配置
     *
     * @param resId      资源id
     * @param resName 资源名称
     * @return true: 成功
     * false: 失败
     */
    private synchronized boolean initWorkConfig(int resId, String resName) {
        // Synchronized on the instance, so the contains check and the put below are not
        // interleaved by another initWorkConfig call.
        SparseArray<WorkConfig> workConfigSparseArray = WORK_CONFIG_ARRAY;
        if (workConfigSparseArray.contains(resId)) {
            DmpLog.info(TAG, "initWorkConfig, has initialized: " + resName);
            return true;
        }
        DmpLog.info(TAG, "initWorkConfig for resource: " + resName);
        // External ids have no local work config; initExternalConfig parses the stored JSON and
        // fills WORK_CONFIG_ARRAY as a side effect, and getWorkConfig reads the cache afterwards.
        if (ExternalConfigManager.isExternalResourceId(resId)) {
            return initExternalConfig(resName);
        }
        // Internal resources build their work config on top of the default one cached under "dmp",
        // so failing to load that default fails every internal resource.
        WorkConfig defaultWorkConfig = getDefaultWorkConfig();
        if (defaultWorkConfig == null) {
            return false;
        }
        WorkConfig workConfig = new WorkConfig(resName, defaultWorkConfig);
        if (!workConfig.validConfig()) {
            DmpLog.error(TAG, "invalid WorkConfig for " + resName);
            return false;
        }
        workConfigSparseArray.put(resId, workConfig);
        DmpLog.info(TAG, "initWorkConfig succeed: " + resName);
        return true;
    }

    /**
     * 初始化配置管理器，内部用
     *
     * @return true 成功
     * false 失败
     */
    private boolean initialize() {
        // Locks on the instance, the same monitor the synchronized methods use, so a retry does
        // not overlap external config updates.
        synchronized (this) {
            DmpLog.info(TAG, "init start");
            try {
                // If one of these getters throws IllegalConfigException, the fields already
                // assigned keep their values and the rest stay null, so isInitSuccess stays false.
                mRusManager = RUSManager.getInstance();
                mOssConfig = OSSConfig.getInstance();
                mExternalConfigManager = ExternalConfigManager.getInstance();

                DmpLog.info(TAG, "init succeed");
            } catch (IllegalConfigException e) {
                DmpLog.error(TAG, "init config failed: " + e.getMessage());
                // Reports the failure as an exception event with code 2011 before returning false.
                BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new IllegalConfigException("init config failed", 2011), "init config failed", null, null, null));
                return false;
            }
        }
        return true;
    }

    /**
     * 配置管理器是否初始化
     *
     * @return true 已初始化
     * false 未初始化
     */
    private boolean isInitSuccess() {
        // The external config manager is not part of this test; initExternalResources fetches it
        // again if it is null.
        return (mRusManager != null && mOssConfig != null);
    }

    /**
     * Applies external JSON in a fixed order: validate, allocate id, parse, store the index, work
     * and chunk configs, register the name with the OSS config, then optionally save. Returns 0 on
     * success, 1001 for empty input or a null parse result, 1002 for a JSON error or failed
     * registration, and 1003 for a failed save.
     */
    private int setExternalConfig(String resource, String json, boolean saveConfig) {
        synchronized (this) {
            if (TextUtils.isEmpty(resource) || TextUtils.isEmpty(json)) {
                DmpLog.error(TAG, "setExternalConfig failed with empty resource[" + resource + "] or config[" + json + "]");
                return 1001;
            }
            // The id is allocated before parsing, so the allocator decides the id, and
            // addExternalResource later gets it for the same resource name.
            int resourceId = mExternalConfigManager.allocateResourceId(resource);
            DmpLog.info(TAG, "setExternalConfig resource:" + resource + ", id:" + resourceId);
            ConfigBundle configBundle;
            try {
                configBundle = mExternalConfigManager.parseIndexConfig(resource, json);
            } catch (JSONException e) {
                DmpLog.error(TAG, "setExternalConfig failed when parse:" + DmpLog.formatThrowable(e));
                return 1002;
            }
            if (configBundle == null) {
                DmpLog.error(TAG, "setExternalConfig externalConfig is null");
                return 1001;
            }
            IndexConfig indexConfig = configBundle.getIndexConfig();
            ChunkConfig chunkConfig = configBundle.getChunkConfig();
            WorkConfig workConfig = configBundle.getWorkConfig();

            // Index writes take the RESOURCE_CONFIG_ARRAY lock so they do not interleave with
            // initResourceIndexConfig.
            synchronized (RESOURCE_CONFIG_ARRAY) {
                INDEX_CONFIG_ARRAY.put(resourceId, indexConfig);
            }
            WORK_CONFIG_ARRAY.put(resourceId, workConfig);
            // A bundle without chunk settings leaves any earlier chunk entry for this id in place.
            if (chunkConfig != null) {
                CHUNK_CONFIG_SPARSE_ARRAY.put(resourceId, chunkConfig);
            }

            // Registration comes after the caches are filled, so once the OSS config maps the name
            // to the id, the id already has index and work configs.
            if (!addExternalResource(resource)) {
                DmpLog.error(TAG, "setExternalConfig failed when apply");
                return 1002;
            }
            if (saveConfig && !mExternalConfigManager.saveConfig(resource, json)) {
                DmpLog.error(TAG, "setExternalConfig failed when save");
                return 1003;
            }
            DmpLog.info(TAG, "setExternalConfig success");
            return 0;
        }
    }

    /**
     * 将外部资源添加到模块内资源
     *
     * @param resource 外部资源名称
     * @return true: 添加成功
     * false：添加失败
     */
    public boolean addExternalResource(String resource) {
        // A resource the OSS config already knows returns true without changes; only an unknown
        // name (-1) gets an id from the external allocator and is registered.
        int resourceId = mOssConfig.getResourceId(resource);
        if (-1 == resourceId) {
            resourceId = mExternalConfigManager.allocateResourceId(resource);
            return mOssConfig.updateExternalResource(resource, resourceId);
        }
        return true;
    }

    /**
     * 检查所有资源的索引是否需要重建
     */
    public void checkAllIndexRebuild() {
        // The loop starts at START_RES_INDEX (1), so the entry at position 0 of the resource array
        // is never checked; with three entries only positions 1 and 2 are visited.
        SparseArray<String> resourceArray = mOssConfig.getResourceArray();
        for (int i = START_RES_INDEX; i < resourceArray.size(); i++) {
            String resource = resourceArray.valueAt(i);
            if (isResourceBlocked(resource)) {
                DmpLog.report(TAG, "initAllIndexVersion block " + resource);
                continue;
            }
            int resourceState = IndexStatusManager.getInstance().getInitStatus(resource);
            // Only resources whose init status is not -1 have their rebuild flag checked.
            if (-1 != resourceState) {
                ConfigUtils.checkRebuildIndexFlag(resource);
            }
        }
    }

    /**
     * Result codes: 3003 for an empty name, the literal "404-NOT-FOUND" or an unknown id; 2001
     * when the external manager holds no config; 0 once the index and chunk entries and the OSS
     * registration are removed.
     */
    public int clearExternalConfig(String resource) {
        synchronized (this) {
            if (TextUtils.isEmpty(resource) || TextUtils.equals(resource, "404-NOT-FOUND")) {
                DmpLog.report(TAG, "clearExternalConfig failed, resource is empty or 404 " + resource);
                return 3003;
            }
            int resourceId = getResourceId(resource);
            if (-1 == resourceId) {
                DmpLog.report(TAG, "clearExternalConfig failed, resourceId is -1");
                return 3003;
            }
            boolean hasConfig = mExternalConfigManager.hasConfig(resource);
            if (!hasConfig) {
                DmpLog.error(TAG, "clearExternalConfig failed");
                return 2001;
            }
            // Takes the same lock that initResourceIndexConfig and setExternalConfig use for index
            // writes.
            synchronized (RESOURCE_CONFIG_ARRAY) {
                INDEX_CONFIG_ARRAY.remove(resourceId);
            }
            mOssConfig.clearExternalResource(resource);
            CHUNK_CONFIG_SPARSE_ARRAY.remove(resourceId);

            return 0;
        }
    }

    /**
     * 找到指定分块向量字段对应的分块内容字段名
     *
     * @param resourceId   资源ID
     * @param vectorFieldId 分块向量字段ID
     * @return 分块内容字段名
     */
    public String getChunkFieldStoreName(int resourceId, int vectorFieldId) {
        // Follows a chain of links: the vector field id gives a ChunkVectorOnFieldConfig, its
        // source gives the chunk field config, and that config's source gives the index store
        // field whose name is returned; a missing link at any step gives "".
        ChunkConfig chunkConfig = getChunkconfig(resourceId);
        if (chunkConfig == null) {
            return "";
        }

        // The id is narrowed to short to match the field key type; a field with this id that is
        // not a ChunkVectorOnFieldConfig throws ClassCastException here.
        ChunkVectorOnFieldConfig chunkVectorOnFieldConfig = (ChunkVectorOnFieldConfig) chunkConfig.getFieldConfig((short) vectorFieldId);
        if (chunkVectorOnFieldConfig == null) {
            return "";
        }

        ChunkOnFieldConfig chunkOnFieldConfig = chunkConfig.getChunkOnFieldConfig(chunkVectorOnFieldConfig.getSource());
        if (chunkOnFieldConfig == null) {
            return "";
        }

        StoreFieldConfig chunkStoreFieldConfig = getIndexConfig(resourceId).getStoreFieldConfig(chunkOnFieldConfig.getSource());
        if (chunkStoreFieldConfig != null) {
            return chunkStoreFieldConfig.getFieldName();
        }
        return "";
    }

    public AssetConfig getAssetConfig(String resource) {
        int resId = mOssConfig.getResourceId(resource);
        return getAssetConfig(resId);
    }

    /**
     * Cache first; on a miss the name comes from the OSS config and initAssetConfig builds the
     * entry, which stays absent for id -1.
     */
    public AssetConfig getAssetConfig(int resId) {
        if (ASSET_CONFIG_SPARSE_ARRAY.get(resId) != null) {
            return ASSET_CONFIG_SPARSE_ARRAY.get(resId);
        }
        String resource = mOssConfig.getResource(resId);
        initAssetConfig(resource, resId);
        return ASSET_CONFIG_SPARSE_ARRAY.get(resId);
    }

    public ChunkConfig getChunkconfig(String resource) {
        int resId = mOssConfig.getResourceId(resource);
        return getChunkconfig(resId);
    }

    /**
     * 获取指定资源对应的分块配置
     *
     * @param resId 资源id
     * @return 分块配置
     * null: 配置无效
     */
    public ChunkConfig getChunkconfig(int resId) {
        // Built on first request if missing; a config that exists but is not valid comes back as
        // null rather than as the invalid object.
        ChunkConfig chunkConfig = CHUNK_CONFIG_SPARSE_ARRAY.get(resId);
        if (chunkConfig == null) {
            String resName = mOssConfig.getResource(resId);
            initChunkConfig(resName, resId);
            chunkConfig = CHUNK_CONFIG_SPARSE_ARRAY.get(resId);
        }
        return chunkConfig.isValid() ? chunkConfig : null;
    }

    /**
     * 获取指定资源ID的索引配置
     *
     * @param resId 资源ID
     */
    public IndexConfig getIndexConfig(int resId) {
        // Both single-key overloads look up the missing name or id through the OSS config and pass
        // both to getIndexConfig(String, int).
        String resName = mOssConfig.getResource(resId);
        return getIndexConfig(resName, resId);
    }

    /**
     * 获取指定资源名称的索引配置
     *
     * @param resource 资源名称
     */
    public IndexConfig getIndexConfig(String resource) {
        int resId = mOssConfig.getResourceId(resource);
        return getIndexConfig(resource, resId);
    }

    /**
     * 是否已加载索引配置
     *
     * @param resourceId 资源ID
     * @return true: 有
     * false: 没有
     */
    public boolean hasIndexConfig(int resourceId) {
        // Only checks the cache; unlike getIndexConfig it never triggers loading.
        return INDEX_CONFIG_ARRAY.contains(resourceId);
    }

    /**
     * 获取资源集合
     */
    public List<String> getResourceList() {
        return mOssConfig.getResourceList();
    }

    /**
     * 获取指定资源ID的资源配置
     *
     * @param resId 资源ID
     */
    public ResourceConfig getResourceConfig(int resId) {
        String resName = mOssConfig.getResource(resId);
        return getResourceConfig(resName, resId);
    }

    /**
     * 获取指定资源名称的资源配置
     *
     * @param resource 资源名称
     */
    public ResourceConfig getResourceConfig(String resource) {
        int resourceId = mOssConfig.getResourceId(resource);
        return getResourceConfig(resource, resourceId);
    }

    /**
     * 根据目标组件从指定配置文件中获取Resource列表
     */
    public List<String> getResourcesByPackage(String packageName) {
        return getResourcesByPackage(packageName, true);
    }

    /**
     * 根据目标组件，从指定配置文件中获取Resource列表
     */
    public List<String> getResourcesByPackage(String packageName, boolean isFilter) {
        // Returns a new list, so the caller may change it without affecting the target component's
        // own list.
        List<String> resourceList = new ArrayList<>();
        TargetComponent targetComponent = mOssConfig.getTargetComponent(packageName);
        if (targetComponent != null) {
            resourceList.addAll(targetComponent.getResourceList());
            // With filtering on, List.remove(Object) drops only the first "dmp" entry, if there is
            // one.
            if (isFilter) {
                // 过滤掉dmp资源
                resourceList.remove("dmp");
            }
        }
        return resourceList;
    }

    /**
     * 根据Uri，从监听配置中获取资源列表
     */
    public List<String> getResourcesByUri(String uri) {
        // Both URI and action lookups go through the lazily created listen config.
        return getListenConfig().getResourcesByUri(uri);
    }

    /**
     * 根据Action，从监听配置中获取资源列表
     */
    public List<String> getResourcesByAction(String action) {
        return getListenConfig().getResourcesByAction(action);
    }

    /**
     * 获取指定ID的资源对应的配置类信息
     */
    public ResourceConfig getResourceConfig(String resource, int resourceId) {
        // Cache first; otherwise builds the resource and index configs together and reads the
        // cache again, which gives null when either failed validation.
        SparseArray<ResourceConfig> resConfigSparseArray = RESOURCE_CONFIG_ARRAY;
        ResourceConfig resourceConfig = resConfigSparseArray.get(resourceId);
        if (resourceConfig != null) {
            return resourceConfig;
        }

        initResourceIndexConfig(resource, resourceId);

        return resConfigSparseArray.get(resourceId);
    }

    /**
     * 获取索引配置
     *
     * @param resourceId     资源ID
     * @param resourceFilter 资源名称
     * @return 索引配置对象
     */
    public IndexConfig getIndexConfig(String resourceFilter, int resourceId) {
        SparseArray<IndexConfig> indexConfigSparseArray = INDEX_CONFIG_ARRAY;
        // The cache is read without locking; only the fill path below takes locks.
        IndexConfig indexConfig = indexConfigSparseArray.get(resourceId);
        if (indexConfig != null) {
            return indexConfig;
        }

        // An unknown resource (-1) is rejected before any loading, so nothing is ever built or
        // cached under id -1 here.
        if (-1 == resourceId) {
            DmpLog.error(TAG, "getIndexConfig, invalid resource:" + resourceFilter);
            return null;
        }

        // External ids are filled from stored JSON, internal ids from the built-in resource files;
        // either way the result is read from the cache, and is null if loading failed.
        if (ExternalConfigManager.isExternalResourceId(resourceId)) {
            initExternalConfig(resourceFilter);
        } else {
            initResourceIndexConfig(resourceFilter, resourceId);
        }
        return indexConfigSparseArray.get(resourceId);
    }

    /**
     * 判断指定包名是否在黑名单里面
     *
     * @param nameOrFilter 资源名称，或者目标组件
     * @param isComponent  true：是目标组件
     * @return true: 在黑名单里面
     * false：不在黑名单里面
     */
    public boolean isPackageBlocked(String nameOrFilter, boolean isComponent) {
        // A disabled module blocks every package before any lookup.
        if (mRusManager.isDmpDisabled()) {
            return true;
        }
        String resource = nameOrFilter;
        // When the flag is false the argument is treated as a package: it is mapped to its target
        // component's name, and a package with no component is never blocked. When the flag is
        // true the argument is passed to the RUS check as it is.
        if (!isComponent) {
            TargetComponent targetComponent = mOssConfig.getTargetComponent(nameOrFilter);
            if (targetComponent == null) {
                return false;
            }
            resource = targetComponent.getName();
        }
        return mRusManager.isResourceBlocked(resource);
    }

    /**
     * 判断指定资源是否在黑名单中。
     * 以下情况直接返回true：
     * 1、资源名为空
     * 2、DMP被禁用
     *
     * @param resourceFilter 资源名称
     * @return true: 在黑名单中，无法被使用功能
     * false: 不在黑名单中，能使用功能
     */
    public boolean isResourceBlocked(String resourceFilter) {
        // Empty names are treated as blocked so callers never act on a missing resource.
        if (TextUtils.isEmpty(resourceFilter) || mRusManager.isDmpDisabled()) {
            // 为null不能返回false
            DmpLog.report(TAG, "isResourceBlocked, resource:" + resourceFilter);
            return true;
        }

        // 部分资源需要额外判断是否支持
        if (WhiteListConfig.standardDataAllowedResources.contains(resourceFilter)) {
            if (!TravelCollectionUtil.isTravelCollectionSupported()) {
                return true;
            }
        }
        return mRusManager.isResourceBlocked(resourceFilter);
    }

    /**
     * 判断指定的资源是否为内部资源（非外部注册资源）
     *
     * @param resource 资源名称
     * @return true：内部资源
     * false: 无效资源或外部资源
     */
    public boolean isInternalResource(String resource) {
        // Unknown names give false, as do ids in the external range.
        int resourceId = getResourceId(resource);
        if (-1 == resourceId) {
            return false;
        }
        return !ExternalConfigManager.isExternalResourceId(resourceId);
    }

    /**
     * 检查资源对应的数据库是否支持加密
     *
     * @param resName 资源名
     * @return true: 支持加密
     * false: 不支持加密
     */
    public boolean isSupportEncryptionDatabase(String resName) {
        return mOssConfig.isSupportEncryptionDatabase(resName);
    }

    /**
     * 获取指定资源的调度配置
     *
     * @param resourceId 资源ID
     * @return 资源Work调度配置
     */
    public WorkConfig getWorkConfig(int resourceId) {
        // Both overloads fill in the missing name or id through the OSS config before the shared
        // lookup.
        String resourceName = getResource(resourceId);
        return getWorkConfig(resourceId, resourceName);
    }

    /**
     * 获取指定资源的调度配置
     *
     * @param resource 资源名称
     * @return 资源work配置
     */
    public WorkConfig getWorkConfig(String resource) {
        int resourceId = getResourceId(resource);
        return getWorkConfig(resourceId, resource);
    }

    /**
     * 获取指定资源的调度配置
     *
     * @param resourceId 资源ID
     * @return 资源Work调度配置
     * null: 配置不存在或无效
     */
    public WorkConfig getWorkConfig(int resourceId, String resourceName) {
        // Cache first; -1 returns null; otherwise initWorkConfig builds the entry (from the
        // default or from external JSON) and the cache is read again, which may still be null.
        SparseArray<WorkConfig> workConfigSparseArray = WORK_CONFIG_ARRAY;
        WorkConfig workConfig = workConfigSparseArray.get(resourceId);
        if (workConfig != null) {
            return workConfig;
        }
        if (-1 == resourceId) {
            DmpLog.error(TAG, "getWorkConfig, invalid resource:" + resourceName);
            return null;
        }
        // 延迟初始化WorkConfig
        initWorkConfig(resourceId, resourceName);
        return workConfigSparseArray.get(resourceId);
    }

    /**
     * 获取RUS配置对象
     *
     * @return RUS配置对象
     */
    public RUSConfig getRUSConfig() {
        return mRusManager.getRUSConfig();
    }

    public void initAllIndexVersion() {
        // Like checkAllIndexRebuild, starts at position 1, and also skips external ids and blocked
        // resources before working out each index version.
        SparseArray<String> resourceArray = mOssConfig.getResourceArray();

        for (int i = START_RES_INDEX; i < resourceArray.size(); i++) {
            String resource = resourceArray.valueAt(i);
            int resId = resourceArray.keyAt(i);
            if (ExternalConfigManager.isExternalResourceId(resId)) {
                DmpLog.report(TAG, "initAllIndexVersion ignore:" + resource);
                continue;
            }
            if (isResourceBlocked(resource)) {
                DmpLog.report(TAG, "initAllIndexVersion block " + resource);
                continue;
            }
            ConfigUtils.determineIndexVersion(resource);
        }

    }

    /**
     * Fetches the external manager again in case initialize failed before setting it.
     */
    public void initExternalResources() {
        if (mExternalConfigManager == null) {
            mExternalConfigManager = ExternalConfigManager.getInstance();
        }
        Set<String> resources = mExternalConfigManager.getResourceNames();
        if (resources == null || resources.isEmpty()) {
            DmpLog.report(TAG, "No external resources available or mResources is null");
            return;
        }
        DmpLog.info(TAG, "initExternalConfigs for:" + resources);
        // Registers every stored external resource with the OSS config so their names resolve to
        // ids; the result of each registration is ignored.
        for (String resource : resources) {
            addExternalResource(resource);
        }
    }

    /**
     * 判断DMP是否被禁用
     *
     * @return true：RUS未初始化或DMP被禁用
     * false：DMP可用
     */
    public boolean isDmpDisabled() {
        // A null RUS manager (initialize not yet succeeded) is reported as disabled, so callers
        // can check this before using other methods.
        return (null == mRusManager || mRusManager.isDmpDisabled());
    }


    public String getResource(int resId) {
        return mOssConfig.getResource(resId);
    }

    /**
     * Returns ids from position 1 onward, matching the other loops over the resource array; a
     * missing array gives an empty list.
     */
    public List<Integer> getResIdList() {
        SparseArray<String> resourceArray = mOssConfig.getResourceArray();
        if (resourceArray == null) {
            return new ArrayList<>();
        }
        List<Integer> resIdList = new ArrayList<>(resourceArray.size());
        for (int i = START_RES_INDEX; i < resourceArray.size(); i++) {
            resIdList.add(resourceArray.keyAt(i));
        }
        return resIdList;
    }

    public int getResourceId(String resource) {
        return mOssConfig.getResourceId(resource);
    }

    /**
     * Theme, rule, listen and OCR configs use the same double-checked pattern on
     * ConfigManager.class; the compat config below locks CompatConfig.class instead.
     */
    public ThemeConfigParser getThemeConfig() {
        if (mThemeConfigParser == null) {
            synchronized (ConfigManager.class) {
                if (mThemeConfigParser == null) {
                    mThemeConfigParser = ThemeConfigParser.Companion.getInstance();
                }
            }
        }
        return mThemeConfigParser;
    }


    public RuleConfig getRuleConfig() {
        if (mRuleConfig == null) {
            synchronized (ConfigManager.class) {
                if (mRuleConfig == null) {
                    mRuleConfig = RuleConfig.Companion.getInstance();
                }
            }
        }
        return mRuleConfig;
    }

    /**
     * 获取默认的work调度配置
     *
     * @return 默认work调度配置
     */
    public WorkConfig getDefaultWorkConfig() {
        // The default work config is cached under the id of "dmp", so later calls return the same
        // object without reading the asset again.
        int resourceId = getResourceId("dmp");
        SparseArray<WorkConfig> sparseArray = WORK_CONFIG_ARRAY;
        if (sparseArray.contains(resourceId)) {
            return sparseArray.get(resourceId);
        }

        String defJson = JsonFileReader.readAssetFile("WorkConfig.json");
        // A parse result of null gives null without caching anything, so the next call tries the
        // asset again.
        WorkCoreConfig workCoreConfig = GsonHelper.fromJson(defJson, WorkCoreConfig.class);
        if (workCoreConfig == null) {
            return null;
        }

        // init is called on the parsed core config before it is wrapped and validated.
        workCoreConfig.init();

        DmpLog.info(TAG, "init default WorkConfig");
        WorkConfig workConfig = new WorkConfig("dmp", workCoreConfig, true);
        if (!workConfig.validConfig()) {
            DmpLog.error(TAG, "default WorkConfig is invalid");
            return null;
        }
        sparseArray.put(resourceId, workConfig);
        DmpLog.info(TAG, "init default WorkConfig succeed");
        return workConfig;
    }

    public LLMRequestConfig getLLMRequestConfig(String requestId) {
        // Synchronized on the instance, so each request id gets exactly one LLMRequestConfig,
        // created on first request and shared afterwards.
        synchronized (this) {
            HashMap<String, LLMRequestConfig> sparseArray = LLM_REQUEST_CONFIG_SPARSE_ARRAY;
            if (!sparseArray.containsKey(requestId)) {
                sparseArray.put(requestId, new LLMRequestConfig(requestId));
            }
            return sparseArray.get(requestId);
        }
    }

    public ListenConfig getListenConfig() {
        if (mListenConfig == null) {
            synchronized (ConfigManager.class) {
                if (mListenConfig == null) {
                    mListenConfig = ListenConfig.getInstance();
                }
            }
        }
        return mListenConfig;
    }

    public int getIndexerVersion(String resource) {
        return mExternalConfigManager.getIndexerVersion(resource);
    }

    /**
     * 通过模块注册接口设置外部配置文件
     *
     * @param resource 资源名
     * @param external 外部配置json
     * @return 设置结果
     */
    public synchronized CountConfig setExternalConfig(String resource, String external) {
        // A non-zero count from the update check means the update is refused, and the config is
        // returned unchanged. A zero count with enabled false means the content is unchanged and
        // nothing is applied.
        CountConfig config = mExternalConfigManager.checkUpdateCondition(resource, external);
        if (!config.isZero()) {
            DmpLog.error(TAG, "setExternalConfig: can not set");
            return config;
        }
        if (!config.getEnabled()) {
            DmpLog.info(TAG, "setExternalConfig: not changed");
            return config;
        }
        // Applies and saves the JSON; a non-zero result (1001, 1002 or 1003) is written into the
        // returned count so the caller sees why it failed.
        int ret = setExternalConfig(resource, external, true);
        if (ret != 0) {
            DmpLog.error(TAG, "setExternalConfig: set failed");
            config.setCount(ret);
            return config;
        }
        DmpLog.info(TAG, "setExternalConfig: updated");
        return config;
    }

    public String getExternalConfig(String resource) {
        // Returns the stored JSON as is, without parsing or caching.
        return mExternalConfigManager.loadIndexConfigJson(resource);
    }

    public CompatConfig getCompatConfig() {
        if (mCompatConfig == null) {
            synchronized (CompatConfig.class) {
                if (mCompatConfig == null) {
                    mCompatConfig = CompatConfig.Companion.getInstance();
                }
            }
        }
        return mCompatConfig;
    }

    public OCRConfig getOCRConfig() {
        if (mOCRConfig == null) {
            synchronized (ConfigManager.class) {
                if (mOCRConfig == null) {
                    mOCRConfig = OCRConfig.Companion.getInstance();
                }
            }
        }
        return mOCRConfig;
    }

    public String getPackageName(String id) {
        // Linear search over target components by name; the first match's component is returned,
        // and an empty id or no match gives null.
        String packageName = null;
        if (!TextUtils.isEmpty(id)) {
            List<TargetComponent> targetComponentList = mOssConfig.getTargetComponentList();
            for (TargetComponent targetComponent : targetComponentList) {
                if (id.equals(targetComponent.getName())) {
                    packageName = targetComponent.getComponent();
                    break;
                }
            }
        }
        return packageName;
    }

    public Method getProcessor(String methodClass, String methodName) {
        // Reads only the cache filled by initResourceProcessors; a processor whose resource config
        // was never loaded, or whose method failed to resolve, gives null.
        Map<String, Method> methodMap = RES_PROCESSOR_MAP.get(methodClass);
        if (methodMap != null) {
            return methodMap.get(methodName);
        }
        return null;
    }

}
