/*
 * Registers externally supplied resources, stores their index config JSON, and turns that JSON
 * into index, work and chunk configs. One lazily built shared instance reloads, on construction,
 * the resource names and their numeric ids from DmpSettings, falling back to index-config keys in
 * DmpSettingsDb, and keeps them in resourceIds. Each new resource gets the next id at or above
 * 10000, and the whole map is written back. saveConfig stores a resource's JSON and caches its
 * indexerVersion, checkUpdateCondition compares a proposed JSON with the stored one, and
 * parseIndexConfig splits each field entry into typed field configs and assembles a ConfigBundle.
 */
package com.oplus.oss.server.config;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.DmpSettingsDb;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.chunk.ChunkCoreConfig;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.ChunkSearchOnFieldConfig;
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.IndexCoreConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.config.work.Create;
import com.oplus.oss.config.work.Event;
import com.oplus.oss.config.work.MoreBatch;
import com.oplus.oss.config.work.Work;
import com.oplus.oss.config.work.WorkCoreConfig;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalConfigManager {
    /**
     * Appended to a resource name to form the DmpSettingsDb key for its index config JSON;
     * extractResourceName strips it again, so both must use this same suffix.
     */
    private static final String STRING_SUFFIX = "-ExternalConfigManager-indexConfig";
    /**
     * DmpSettings key under which saveResources stores the set of registered resource names and
     * initResources reads it back.
     */
    private static final String EXTERNAL_RESOURCE_SET = "ExternalConfigManager-ExternalResourceSet";
    /**
     * Appended to a resource name to form the DmpSettings key holding that resource's numeric id.
     */
    private static final String RESOURCE_ID_SUFFIX = "-ExternalConfigManager-resourceId";

    /**
     * Per-resource cache of indexerVersion, filled by saveConfig and lazily by getIndexerVersion;
     * the map itself is not persisted.
     */
    public final Map<String, Integer> indexerVersions = new HashMap<>();

    /**
     * Resource name to numeric id; rebuilt by registerResources at startup and grown by
     * allocateResourceId, with ids from 10000 upward.
     */
    public final Map<String, Integer> resourceIds = new HashMap<>();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile ExternalConfigManager instance;

    /**
     * Construction reads persisted state at once, so the first getInstance call performs storage
     * reads.
     */
    public ExternalConfigManager() {
        initResources();
    }

    /**
     * 10000 is the lowest id that allocateResourceId and registerResources hand out, so every id
     * they produce passes; for example, 9999 fails and 10000 passes.
     */
    public static boolean isExternalResourceId(int resourceId) {
        return resourceId >= 10000;
    }

    /**
     * The unsynchronized null test skips the lock once the instance exists, and the second test
     * inside the lock stops two racing threads from each constructing one.
     */
    public static ExternalConfigManager getInstance() {
        if (instance == null) {
            synchronized (ExternalConfigManager.class) {
                if (instance == null) {
                    instance = new ExternalConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sorts chunkField in place, so the caller's list order changes; the vector and search lists
     * are passed through unsorted.
     */
    public static ChunkCoreConfig createChunkCoreConfig(List<ChunkOnFieldConfig> chunkField,
                                                         List<ChunkVectorOnFieldConfig> vectorField,
                                                         List<ChunkSearchOnFieldConfig> searchField,
                                                         int supportVectorContentLimit) {
        // blob fields sort first; within each group fields are ordered by name
        chunkField.sort((o1, o2) -> {
            boolean isO1Blob = o1.getType().equals("blob");
            boolean isO2Blob = o2.getType().equals("blob");
            if (isO2Blob && isO1Blob) {
                return o1.getFieldName().compareTo(o2.getFieldName());
            }
            if (!isO1Blob && !isO2Blob) {
                return o1.getFieldName().compareTo(o2.getFieldName());
            }
            // Reached only when exactly one field is blob: Boolean.compare(isO2Blob, isO1Blob) is
            // -1 when o1 is the blob, so a blob field "z" still sorts before a text field "a".
            return Boolean.compare(isO2Blob, isO1Blob);
        });
        return new ChunkCoreConfig(chunkField, vectorField, searchField, supportVectorContentLimit);
    }

    /**
     * Keys without the index-config suffix map to null, and the bare suffix maps to an empty name;
     * the filter drops both, and the set removes duplicates.
     */
    public final Set<String> loadSavedResources() {
        // recover resource names from the keys of stored index configs
        return DmpSettingsDb.getAllKeys().stream()
                .map(this::extractResourceName)
                .filter(component -> component != null && !component.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Returns null when the JSON has no "fields" key, when the index core config fails init or
     * validation, or when the work config fails; malformed JSON throws JSONException. One field
     * entry may yield several typed configs, which are sorted into one list per type before the
     * core configs are built.
     */
    public ConfigBundle parseIndexConfig(String resourceName, String config) throws JSONException {
        JSONObject jsonObject = new JSONObject(config);
        if (!jsonObject.has("fields")) {
            return null;
        }
        // Top-level position limit, 0 when absent; this is separate from each field's own
        // maxPositionCount, which parseFieldConfigs reads.
        int positionLimit = jsonObject.optInt("maxPositionCount", 0);
        List<StoreFieldConfig> storeFieldArray = new ArrayList<>();
        List<SearchFieldConfig> searchFieldArray = new ArrayList<>();
        List<BriefFieldConfig> briefFieldArray = new ArrayList<>();
        List<ScoreFieldConfig> scoreFieldArray = new ArrayList<>();
        List<ChunkOnFieldConfig> chunkFieldArray = new ArrayList<>();
        List<ChunkSearchOnFieldConfig> chunkSearchOnFieldConfigArray = new ArrayList<>();
        List<ChunkVectorOnFieldConfig> chunVectorOnFieldConfigArray = new ArrayList<>();

        JSONArray fieldArray = jsonObject.getJSONArray("fields");
        for (int i = 0; i < fieldArray.length(); i++) {
            // Each array element is read as a string and parsed again as its own JSON object.
            List<IFieldConfig> fieldClassArray = parseFieldConfigs(fieldArray.getString(i));
            for (int j = 0; j < fieldClassArray.size(); j++) {
                IFieldConfig fieldClass = fieldClassArray.get(j);
                if (fieldClass instanceof StoreFieldConfig) {
                    storeFieldArray.add((StoreFieldConfig) fieldClass);
                } else if (fieldClass instanceof SearchFieldConfig) {
                    searchFieldArray.add((SearchFieldConfig) fieldClass);
                } else if (fieldClass instanceof BriefFieldConfig) {
                    briefFieldArray.add((BriefFieldConfig) fieldClass);
                } else if (fieldClass instanceof ScoreFieldConfig) {
                    scoreFieldArray.add((ScoreFieldConfig) fieldClass);
                } else if (fieldClass instanceof ChunkOnFieldConfig) {
                    chunkFieldArray.add((ChunkOnFieldConfig) fieldClass);
                } else if (fieldClass instanceof ChunkSearchOnFieldConfig) {
                    chunkSearchOnFieldConfigArray.add((ChunkSearchOnFieldConfig) fieldClass);
                } else if (fieldClass instanceof ChunkVectorOnFieldConfig) {
                    chunVectorOnFieldConfigArray.add((ChunkVectorOnFieldConfig) fieldClass);
                } else {
                    // A config matching none of the types is reported and skipped, so parsing
                    // continues.
                    DmpLog.report("ExternalConfigManager", "parseIndexConfig unknown field:" + fieldClass);
                }
            }
        }

        IndexCoreConfig indexCoreConfig = createIndexCoreConfig(resourceName, storeFieldArray, searchFieldArray, briefFieldArray,
                scoreFieldArray, positionLimit);
        if (indexCoreConfig == null) {
            return null;
        }
        // allocateResourceId returns the stored id for a known resource and otherwise allocates
        // and persists a new one, so this call and the later one for the chunk config yield the
        // same id.
        IndexConfig indexConfig = new IndexConfig(resourceName, allocateResourceId(resourceName), false);
        indexConfig.setConfig(indexCoreConfig);
        indexConfig.setMD5("externalMd5");

        WorkConfig workConfig = createWorkConfig(resourceName, jsonObject);
        if (workConfig == null) {
            return null;
        }

        ChunkConfig chunkConfig = new ChunkConfig(resourceName, allocateResourceId(resourceName));
        // If the ChunkConfig built from the name and id already reports itself valid, it is
        // returned as is, and the chunk fields parsed above are not used.
        if (chunkConfig.isValid()) {
            return new ConfigBundle(indexConfig, workConfig, chunkConfig);
        }
        // A missing supportVectorContentLimit becomes -1.
        ChunkCoreConfig chunkCoreConfig = createChunkCoreConfig(chunkFieldArray, chunVectorOnFieldConfigArray, chunkSearchOnFieldConfigArray, jsonObject.optInt("supportVectorContentLimit", -1));
        // When the chunk core config is not valid, the bundle still carries the ChunkConfig, but
        // without a core config.
        if (chunkCoreConfig.isValid()) {
            chunkConfig.setCoreConfig(chunkCoreConfig);
            chunkConfig.initConfig();
        }

        return new ConfigBundle(indexConfig, workConfig, chunkConfig);
    }

    /**
     * "name", "type" and "nullable" are required: getString and getBoolean throw JSONException
     * when any of them is missing. Each optional key adds one config with the same name, type and
     * nullability; for example, {"stored":true,"tokenizers":["t"]} yields a StoreFieldConfig
     * followed by a SearchFieldConfig.
     */
    public final List<IFieldConfig> parseFieldConfigs(String config) throws JSONException {
        List<IFieldConfig> configArray = new ArrayList<>();
        JSONObject fieldObject = new JSONObject(config);

        String fieldName = fieldObject.getString("name");
        String fieldType = fieldObject.getString("type");
        boolean nullable = fieldObject.getBoolean("nullable");

        // optBoolean gives false when the key is absent, and the same holds for storeDocValue
        // below.
        boolean stored = fieldObject.optBoolean("stored");
        if (stored) {
            StoreFieldConfig storeFieldConfig = new StoreFieldConfig();
            storeFieldConfig.setFieldName(fieldName);
            storeFieldConfig.setTypeName(fieldType);
            storeFieldConfig.setNullable(nullable);
            storeFieldConfig.validConfig();
            configArray.add(storeFieldConfig);
        }

        boolean storeDocValue = fieldObject.optBoolean("storeDocValue");
        if (storeDocValue) {
            BriefFieldConfig briefFieldConfig = new BriefFieldConfig();
            briefFieldConfig.setFieldName(fieldName);
            briefFieldConfig.setTypeName(fieldType);
            briefFieldConfig.setNullable(nullable);
            briefFieldConfig.validConfig();
            configArray.add(briefFieldConfig);
        }

        // Unlike parseTokenizers, every element is taken with getString, empty strings included;
        // an empty array adds no search config.
        JSONArray tokenizers = fieldObject.optJSONArray("tokenizers");
        if (tokenizers != null) {
            List<String> tokenizerArray = new ArrayList<>();
            for (int i = 0; i < tokenizers.length(); i++) {
                tokenizerArray.add(tokenizers.getString(i));
            }
            if (tokenizerArray.size() > 0) {
                SearchFieldConfig searchFieldConfig = new SearchFieldConfig();
                searchFieldConfig.setFieldName(fieldName);
                searchFieldConfig.setTypeName(fieldType);
                searchFieldConfig.setNullable(nullable);
                searchFieldConfig.setTokenizers(tokenizerArray);
                // Per-field position limit, 0 when absent.
                int maxPositionCount = fieldObject.optInt("maxPositionCount", 0);
                searchFieldConfig.setMaxPosition(maxPositionCount);
                JSONArray parsers = fieldObject.optJSONArray("parsers");
                if (parsers != null) {
                    List<String> parserArray = new ArrayList<>();
                    for (int i = 0; i < parsers.length(); i++) {
                        parserArray.add(parsers.getString(i));
                    }
                    if (parserArray.size() > 0) {
                        // parsers are read but not applied to the field config
                    }
                }
                searchFieldConfig.validConfig();
                configArray.add(searchFieldConfig);
            }
        }

        // The nested value is read as a string and parsed separately; an empty string makes
        // parseVectorFieldConfig return null, which adds nothing.
        if (fieldObject.has("vectorFieldConfig")) {
            String vectorField = fieldObject.getString("vectorFieldConfig");
            List<IFieldConfig> iFieldConfigs = parseVectorFieldConfig(vectorField);
            if (iFieldConfigs != null) {
                configArray.addAll(iFieldConfigs);
            }
        }
        return configArray;
    }

    /**
     * Logs the full config and then stores it; the version cache is updated only after a
     * successful write, so a failed write leaves any previously cached version in place.
     */
    public boolean saveConfig(String resource, String config) {
        DmpLog.wtf("ExternalConfigManager", "saveConfig resource:" + resource + ", config:" + config);
        if (DmpSettingsDb.setString(indexConfigKey(resource), config)) {
            indexerVersions.put(resource, parseIndexerVersion(config));
            return true;
        }
        return false;
    }

    /**
     * Writes every resource's id and then the name set; allocateResourceId calls this after each
     * new allocation, so the stored state follows resourceIds.
     */
    public final void saveResources() {
        DmpLog.info("ExternalConfigManager", "saveResources:" + resourceIds);
        // each id is kept too, so that after a restart a resource has the id its queued works and stored rows carry
        for (Map.Entry<String, Integer> entry : resourceIds.entrySet()) {
            DmpSettings.setInt(entry.getKey() + RESOURCE_ID_SUFFIX, entry.getValue());
        }
        // A failed write of the name set is only logged and is not reported to the caller.
        if (!DmpSettings.setStringSet(EXTERNAL_RESOURCE_SET, resourceIds.keySet())) {
            DmpLog.error("ExternalConfigManager", "saveResources failed");
        }
    }

    /**
     * Outcomes, checked in order: an empty resource or config gives count 1; a config identical to
     * the stored one gives 0 with enabled false; an empty index gives 0 with enabled true; a
     * different indexerVersion or field set gives 1000; unparsable field JSON gives 1001;
     * otherwise the result is 0 with enabled true.
     */
    public CountConfig checkUpdateCondition(String resource, String newConfig) {
        if (TextUtils.isEmpty(resource) || TextUtils.isEmpty(newConfig)) {
            DmpLog.error("ExternalConfigManager", "checkUpdateCondition failed, resource[" + resource + "] or config[" + newConfig + "]");
            return new CountConfig(1);
        }
        // Null when nothing is stored, and null never equals a non-empty newConfig.
        String oldConfig = loadIndexConfigJson(resource);
        if (newConfig.equals(oldConfig)) {
            DmpLog.info("ExternalConfigManager", "checkUpdateCondition success: same config");
            return new CountConfig(0);
        }
        // Runs after the identical-config check, so an unknown resource is given a new,
        // immediately persisted id only when its config differs.
        int resourceId = allocateResourceId(resource);
        if (DatabaseManager.getInstance().isIndexEmpty(resourceId)) {
            DmpLog.info("ExternalConfigManager", "checkUpdateCondition success: no config or index");
            return new CountConfig(0, true);
        }
        // A missing or unparsable indexerVersion counts as 0 on either side, so two configs that
        // both lack it compare as equal here.
        int indexerVersion = getIndexerVersion(resource);
        int configVersion = parseIndexerVersion(newConfig);
        if (indexerVersion != configVersion) {
            DmpLog.error("ExternalConfigManager", "checkUpdateCondition failed, indexer:" + indexerVersion + ", input:" + configVersion);
            return new CountConfig(1000);
        }
        try {
            // Reached only when the index is not empty; the field sets must match for the result
            // to reach count 0.
            if (!isSameFields(newConfig, oldConfig)) {
                DmpLog.error("ExternalConfigManager", "checkUpdateCondition: field changed");
                return new CountConfig(1000);
            }
        } catch (JSONException e) {
            DmpLog.error("ExternalConfigManager", "checkUpdateCondition: parse failed");
            return new CountConfig(1001);
        }
        DmpLog.info("ExternalConfigManager", "checkUpdateCondition end");
        return new CountConfig(0, true);
    }

    public boolean hasConfig(String resource) {
        return DmpSettingsDb.remove(indexConfigKey(resource));
    }

    /**
     * The lengths must match, and then the entries are compared as sets of their exact string
     * form, so order is ignored but any textual difference counts. For example, ["a","a","b"] and
     * ["a","b","b"] count as the same, while ["a","a"] and ["a","b"] do not. Throws JSONException
     * if either side lacks "fields".
     */
    public final boolean isSameFields(String newIndexConfig, String oldIndexConfig) throws JSONException {
        JSONObject newIndexConfigJson = new JSONObject(newIndexConfig);
        JSONObject oldIndexConfigJson = new JSONObject(oldIndexConfig);
        JSONArray newFields = newIndexConfigJson.getJSONArray("fields");
        JSONArray oldFields = oldIndexConfigJson.getJSONArray("fields");
        if (newFields.length() != oldFields.length()) {
            return false;
        }

        Set<String> newFieldSet = new HashSet<>();
        Set<String> oldFieldSet = new HashSet<>();
        for (int i = 0; i < newFields.length(); i++) {
            newFieldSet.add(newFields.getString(i));
            oldFieldSet.add(oldFields.getString(i));
        }
        return newFieldSet.equals(oldFieldSet);
    }

    /**
     * Sorts all four lists by field name in place, so the field order does not depend on the order
     * in the JSON; version code, version name and package are set to fixed values. Runs init
     * before validConfig and returns null if either fails.
     */
    public final IndexCoreConfig createIndexCoreConfig(String resource, List<StoreFieldConfig> storeFields,
                                                  List<SearchFieldConfig> searchFields, List<BriefFieldConfig> briefFields,
                                                  List<ScoreFieldConfig> scoreFields, int positionLimit) {
        IndexCoreConfig indexCoreConfig = new IndexCoreConfig();
        Comparator<IFieldConfig> comparator = Comparator.comparing(IFieldConfig::getFieldName);
        storeFields.sort(comparator);
        searchFields.sort(comparator);
        briefFields.sort(comparator);
        scoreFields.sort(comparator);

        indexCoreConfig.setResource(resource);
        indexCoreConfig.setVersionCode(1);
        indexCoreConfig.setVersionName(" ");
        indexCoreConfig.setPackage(" ");

        indexCoreConfig.setStoreFieldConfigs(storeFields);
        indexCoreConfig.setSearchFieldConfigs(searchFields);
        indexCoreConfig.setBriefFieldConfig(briefFields);
        indexCoreConfig.setScoreFieldConfig(scoreFields);
        indexCoreConfig.setPositionLimit(positionLimit);
        if (!indexCoreConfig.init()) {
            DmpLog.error("ExternalConfigManager", "createIndexCoreConfig init error");
            return null;
        }
        if (!indexCoreConfig.validConfig()) {
            DmpLog.error("ExternalConfigManager", "createIndexCoreConfig valid error");
            return null;
        }
        DmpLog.info("ExternalConfigManager", "createIndexCoreConfig:" + indexCoreConfig);
        return indexCoreConfig;
    }

    /**
     * Built-in defaults are set first; then the per-resource file from WorkConfig.loadConfigFile
     * is merged in, then the global default work config with the extra true flag, and either may
     * be absent. Returns null when init or validation of the merged result fails.
     */
    public final WorkConfig createWorkConfig(String resource, JSONObject jsonObject) throws JSONException {

        // default value
        WorkCoreConfig coreConfig = new WorkCoreConfig();
        coreConfig.setRearrangeBatch(100);
        coreConfig.setRearrangeCycles(2000);
        coreConfig.setEvents(getDefaultWorkEvents(resource));
        coreConfig.setBackgroundCount(1);
        coreConfig.setQueryBatch(1);
        coreConfig.setInitIndexCount(1);

        // default config
        WorkConfig defaultWorkConfig = ConfigManager.getInstance().getDefaultWorkConfig();

        // external config
        WorkCoreConfig externalWorkCoreConfig = WorkConfig.loadConfigFile(resource);
        if (externalWorkCoreConfig != null) {
            // The loaded file config is initialised before it is merged.
            externalWorkCoreConfig.init();
            coreConfig.mergeDefaultConfig(externalWorkCoreConfig);
        }

        if (defaultWorkConfig != null) {
            coreConfig.mergeDefaultConfig(defaultWorkConfig.getWorkCoreConfig(), true);
        }

        if (coreConfig.init() && coreConfig.validConfig()) {
            return new WorkConfig(resource, coreConfig, false);
        }
        DmpLog.error("ExternalConfigManager", "createWorkConfig failed");
        return null;
    }

    /**
     * Uses the same docTextReviewWork as createTextReviewEvent, but with a one-time limit of 150
     * instead of 5, a create temperature of 38 instead of 50, and a temperature rule added to its
     * more-batch settings.
     */
    public final Event createDailyTaskEvent() {
        Event event = new Event();
        event.setMethods(Collections.singletonList("dailyTask"));

        Work work = new Work();
        work.setWork("docTextReviewWork");
        work.setInitialDelay(0);
        work.setWorkOneTimeLimit(150);

        Create create = new Create();
        create.setHighTemperature(38);
        create.setPower("charging");
        work.setCreate(create);

        MoreBatch moreBatch = new MoreBatch();
        moreBatch.setPowerConsumed(2);
        moreBatch.setHighTemperatureValue(38);
        moreBatch.setTemperatureConsumed(2);
        moreBatch.setPower(Collections.singletonList("charging"));
        work.setMoreBatch(moreBatch);

        event.setWorks(Collections.singletonList(work));
        return event;
    }

    /**
     * Added by getDefaultWorkEvents for one specific resource name only, together with the
     * daily-task event.
     */
    public final Event createTextReviewEvent() {
        Event event = new Event();
        event.setMethods(Collections.singletonList("textReview"));

        Work work = new Work();
        work.setWork("docTextReviewWork");
        work.setInitialDelay(0);
        work.setWorkOneTimeLimit(5);

        Create create = new Create();
        create.setHighTemperature(50);
        create.setPower("charging");
        work.setCreate(create);

        MoreBatch moreBatch = new MoreBatch();
        moreBatch.setPowerConsumed(2);
        moreBatch.setPower(Collections.singletonList("charging"));
        work.setMoreBatch(moreBatch);

        event.setWorks(Collections.singletonList(work));
        return event;
    }

    /**
     * Added by getDefaultWorkEvents for one specific resource name only; it binds doTextTransform
     * to getThumbnail with no delay and no create or more-batch conditions.
     */
    public final Event createTextTransformEvent() {
        Event event = new Event();
        event.setMethods(Collections.singletonList("doTextTransform"));

        Work work = new Work();
        work.setWork("getThumbnail");
        work.setInitialDelay(0);
        event.setWorks(Collections.singletonList(work));
        return event;
    }

    /**
     * getDefaultWorkEvents adds this event for every resource.
     */
    public final Event createCompleteIndexEvent() {
        Event event = new Event();
        event.setMethods(Collections.singletonList("completeIndex"));

        Work work = new Work();
        work.setWork("completeKeywordIndexWork");
        work.setInitialDelay(0);
        event.setWorks(Collections.singletonList(work));
        return event;
    }

    /**
     * Returns null when no config is stored for the resource.
     */
    public String loadIndexConfigJson(String resource) {
        return DmpSettingsDb.getString(indexConfigKey(resource), null);
    }

    public final String indexConfigKey(String resource) {
        return resource + STRING_SUFFIX;
    }

    /**
     * Every resource gets the rearrange event and then the complete-index event; two resource
     * names, matched exactly, get extra events appended after those.
     */
    public final List<Event> getDefaultWorkEvents(String resource) {
        List<Event> events = new ArrayList<>();
        Event rearrangeEvent = new Event();
        rearrangeEvent.setMethods(Collections.singletonList("rearrange"));

        // Create Works
        Work rearrangeWork = new Work();
        rearrangeWork.setWork("rearrangeWork");
        rearrangeWork.setReportId(true);

        Create create = new Create();
        create.setInterval(72000000L);
        create.setDeletedDocs("500|10%");
        rearrangeWork.setCreate(create);

        MoreBatch moreBatch = new MoreBatch();
        moreBatch.setPowerConsumed(2);
        moreBatch.setHighTemperatureValue(37);
        moreBatch.setScreen(Collections.singletonList("off|keyGuard"));
        moreBatch.setPower(Collections.singletonList("full|charging"));
        rearrangeWork.setMoreBatch(moreBatch);

        rearrangeEvent.setWorks(Collections.singletonList(rearrangeWork));
        events.add(rearrangeEvent);
        events.add(createCompleteIndexEvent());


        // The comparison is an exact string match, so each branch applies to one resource name
        // only.
        if (resource.equals("com.oplus.aimemory#donate_AIMemory")) {
            events.add(createTextTransformEvent());
        } else if (resource.equals("com.coloros.filemanager#third_app_file")) {
            events.add(createTextReviewEvent());
            events.add(createDailyTaskEvent());
        }

        DmpLog.info("ExternalConfigManager", "getDefaultWorkEvents:" + events);
        return events;
    }

    /**
     * Because a zero version is not cached, a resource whose stored config lacks a version is read
     * again from storage on every call.
     */
    public int getIndexerVersion(String resource) {
        Integer version = indexerVersions.get(resource);
        // not cached yet: read it from the stored index config, caching only non-zero versions
        if (version == null) {
            version = parseIndexerVersion(loadIndexConfigJson(resource));
            if (version != 0) {
                indexerVersions.put(resource, version);
            }
        }
        return version;
    }

    /**
     * Returns 0 for a null or empty string, malformed JSON, or a missing or non-integer
     * indexerVersion, so callers cannot tell these cases from an explicit 0.
     */
    public final int parseIndexerVersion(String config) {
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                return jsonObject.getInt("indexerVersion");
            } catch (JSONException e) {
                DmpLog.error("ExternalConfigManager", "getIndexerVersionByConfig error:" + DmpLog.formatThrowable(e));
            }
        }
        return 0;
    }

    /**
     * Synchronized on the instance so that two callers cannot take the same next id. A known
     * resource keeps its id; otherwise the new id is one above the largest in use and never below
     * 10000. An empty map gives 10000, and ids {10000, 10003} give 10004. The whole map is
     * persisted before the method returns.
     */
    public synchronized int allocateResourceId(String resource) {

        Integer resourceId = resourceIds.get(resource);
        if (resourceId != null) {
            return resourceId;
        }
        int maxId = 9999;
        for (Integer id : resourceIds.values()) {
            if (id > maxId) {
                maxId = id;
            }
        }

        maxId++;
        resourceIds.put(resource, maxId);
        saveResources();
        return maxId;
    }

    /**
     * For example, "r#x-ExternalConfigManager-indexConfig" gives "r#x", and a key without the
     * suffix gives null.
     */
    public final String extractResourceName(String key) {
        if (key.endsWith(STRING_SUFFIX)) {
            return key.substring(0, key.length() - STRING_SUFFIX.length());
        }
        return null;
    }

    /**
     * HashMap.keySet is a live view, so later registrations appear in the returned set, and
     * removing a name from it removes that resource's id.
     */
    public Set<String> getResourceNames() {
        return resourceIds.keySet();
    }

    /**
     * Returns null when "tokenizers" is absent, otherwise only the non-empty entries; optString
     * yields an empty string for a null element, which is skipped, so the result can be an empty
     * list.
     */
    public final List<String> parseTokenizers(JSONObject fieldObject) {
        List<String> tokenizerArray;
        JSONArray tokenizers = fieldObject.optJSONArray("tokenizers");
        if (tokenizers == null) {
            return null;
        } else {
            tokenizerArray = new ArrayList<>();
            for (int i = 0; i < tokenizers.length(); i++) {
                String tokenizer = tokenizers.optString(i);
                if (!TextUtils.isEmpty(tokenizer)) {
                    tokenizerArray.add(tokenizer);
                }
            }
        }
        return tokenizerArray;
    }

    /**
     * Every key is optional here: a missing name or type becomes an empty string, and nullable
     * defaults to true. The result always holds a chunk config and a chunk search config, plus a
     * chunk vector config when isVector is true. For example, {"name":"body","type":"text"} gives
     * a text chunk field and a doc-level search config with no tokenizers.
     */
    public final List<IFieldConfig> parseVectorFieldConfig(String config) throws JSONException {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        List<IFieldConfig> configArray = new ArrayList<>();
        JSONObject fieldObject = new JSONObject(config);

        String fieldName = fieldObject.optString("name");
        String fieldType = fieldObject.optString("type");
        boolean nullable = fieldObject.optBoolean("nullable", true);

        String chunkGetter = fieldObject.optString("chunkGetter", null);
        String chunkSetter = fieldObject.optString("chunkSetter", null);
        // only the chunk field itself is stored as blob when a ChunkConverter is used
        String chunkFieldType = TextUtils.equals(chunkGetter, "ChunkConverter") ? "blob" : fieldType;
        ChunkOnFieldConfig chunkOnFieldConfig = new ChunkOnFieldConfig(fieldName, chunkFieldType, fieldName, chunkGetter, chunkSetter);
        configArray.add(chunkOnFieldConfig);

        List<String> tokenizerArray = parseTokenizers(fieldObject);
        boolean searchOnDocLevel = fieldObject.optBoolean("isSearchDocLevel", false);
        // Forced to doc level when there are no tokenizers, whatever isSearchDocLevel says.
        searchOnDocLevel = (tokenizerArray == null || tokenizerArray.isEmpty()) || searchOnDocLevel;
        ChunkSearchOnFieldConfig chunkSearchOnFieldConfig = new ChunkSearchOnFieldConfig(fieldName, fieldType, null, tokenizerArray, fieldName, searchOnDocLevel);
        configArray.add(chunkSearchOnFieldConfig);

        boolean isVector = fieldObject.optBoolean("isVector", false);
        if (isVector) {
            boolean vectorDocLevel = fieldObject.optBoolean("isVectorDocLevel", false);
            ChunkVectorOnFieldConfig chunkVectorOnFieldConfig = new ChunkVectorOnFieldConfig(fieldName, fieldType, fieldName, null, vectorDocLevel);
            configArray.add(chunkVectorOnFieldConfig);
        }
        return configArray;
    }

    /**
     * The extras must carry callingPackage, since equals is called on it. Each resource name is
     * split at '#' and only the part before the first '#' is compared. For example, package "p"
     * matches "p#docs", while a name with no '#' must equal the package as a whole.
     */
    public Bundle getExternalResources(String method, Bundle extras) {
        String pkgName = extras.getString("callingPackage");
        Set<String> resourceSet = new HashSet<>();
        for (Map.Entry<String, Integer> entry : resourceIds.entrySet()) {
            String[] arrays = entry.getKey().split("#");
            if (pkgName.equals(arrays[0])) {
                resourceSet.add(entry.getKey());
            }
        }
        Bundle result = new Bundle();
        result.putStringArrayList("externalResources", new ArrayList<>(resourceSet));
        return result;
    }

    /**
     * Names stored in DmpSettings take priority; only when that set is missing or empty are names
     * recovered from the index-config keys, and if none are found, nothing is registered or saved.
     */
    public final void initResources() {
        Set<String> resourceSet = DmpSettings.getStringSet(EXTERNAL_RESOURCE_SET, null);
        if (resourceSet == null || resourceSet.isEmpty()) {
            DmpLog.info("ExternalConfigManager", "init no resource from sp");
            Set<String> savedResources = loadSavedResources();
            if (savedResources.isEmpty()) {
                return;
            }
            registerResources(savedResources);
        } else {
            registerResources(resourceSet);
        }
        // Saves again when the stored set was missing or when registerResources dropped names, so
        // the persisted set matches resourceIds; an empty stored set followed by a successful
        // fallback also differs in size and saves.
        if (resourceSet == null || resourceSet.size() != resourceIds.size()) {
            saveResources();
        }
        DmpLog.info("ExternalConfigManager", "init success:" + resourceIds);
    }

    /**
     * Clears the map first, so it replaces rather than adds, and skips names with no stored index
     * config. Each kept name takes its persisted id if there is one, otherwise the running counter
     * value starting at 10000. The counter advances for every kept name, persisted or not, in the
     * set's iteration order.
     */
    public final void registerResources(Set<String> resourceSet) {
        DmpLog.info("ExternalConfigManager", "init resource:" + resourceSet);
        resourceIds.clear();
        int resourceId = 10000;
        for (String resource : resourceSet) {
            String config = loadIndexConfigJson(resource);
            if (!TextUtils.isEmpty(config)) {
                resourceIds.put(resource, DmpSettings.getInt(resource + RESOURCE_ID_SUFFIX, resourceId++));
            }
        }
    }
}
