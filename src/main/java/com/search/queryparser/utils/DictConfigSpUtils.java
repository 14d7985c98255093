package com.search.queryparser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.search.dalib.NativeDictConfig;
import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.queryanalyzer.DictConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single utils helps to manage the dict config, which is stored in the SharedPreferences.
 */
public class DictConfigSpUtils {


    /**
     * Evaluated when the singleton is first created, so ContextUtils.setContext must run before
     * the first getInstance call, or this throws NullPointerException.
     */
    private final String CUSTOM_DA_DICT_FOLDER_FULL_PATH =
            ContextUtils.getContext().getFilesDir().getAbsolutePath() + "/da/custom_dadict";

    private static final String DICT_CONFIG_SP_NAME = "DictConfig";

    /**
     * Singleton class.
     */
    public static class SingletonHolder {
        /**
         * The holder idiom: the instance is created on first access to SingletonHolder, and JVM
         * class initialisation makes that creation thread-safe.
         */
        public static final DictConfigSpUtils instance = new DictConfigSpUtils();

        public static DictConfigSpUtils getInstance() {
            return instance;
        }
    }

    private DictConfigSpUtils() {
    }

    public static DictConfigSpUtils getInstance() {
        return DictConfigSpUtils.SingletonHolder.getInstance();
    }

    public String getCustomDictFolderPrefix() {
        return CUSTOM_DA_DICT_FOLDER_FULL_PATH;
    }

    /**
     * Gets full dict files path of the given source.
     *
     * @param source - the dict source
     * @return the full path of the given source
     */
    public String getFullDictFilesPath(String source, String callingPackage) {
        // For example, source "album" with package "com.a.b" gives
        // "<files>/da/custom_dadict/album/com_a_b". callingPackage must be non-null.
        return CUSTOM_DA_DICT_FOLDER_FULL_PATH + File.separator + source + File.separator +
                callingPackage.replace(".", "_");
    }

    /**
     * Gets the SharedPreferences instance.
     *
     * @return the SharedPreferences instance
     */
    private static SharedPreferences getSp() {
        return ContextUtils.getContext().getSharedPreferences(DICT_CONFIG_SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Updates DA dictionary related info.
     *
     * @param dictId - id of dict(source)
     * @param json   all dict configs of the input json string
     */
    public void updateDictConfigs(String dictId, String json) {
        // Each dictId holds one entry, and a new value replaces the old one. apply() writes to
        // disk asynchronously, but later getSp() reads in this process see the value at once.
        SharedPreferences.Editor editor = DictConfigSpUtils.getSp().edit();
        editor.putString(dictId, json);
        editor.apply();
    }


    /**
     * Updates DA dictionary related info.
     *
     * @param dictId          - id of dict(source)
     * @param nativeDictInfos all dict configs of the given id
     */
    public void updateDictConfigs(String dictId, List<NativeDictConfig> nativeDictInfos) {
        SharedPreferences.Editor editor = DictConfigSpUtils.getSp().edit();
        editor.putString(dictId, new Gson().toJson(nativeDictInfos));
        editor.apply();
    }

    /**
     * Translates the json string to an array list of NativeDictConfig instances.
     *
     * @param json the json string
     * @return a list of NativeDictConfig instances
     */
    public static ArrayList<NativeDictConfig> parseDictConfigsFromJson(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<NativeDictConfig>>() {
        }.getType());
    }


    public static NativeDictConfig transToNativeDictConfig(DictConfig dictConfig) {
        return new NativeDictConfig(dictConfig.getDictName(), dictConfig.getDictFileName(),
                dictConfig.getDictType().getNativeName(), dictConfig.getElemType().getNativeName(),
                dictConfig.getMd5());
    }

    public Map<String, List<NativeDictConfig>> getDictConfigMap() {
        // Keys are the dictId values given to updateDictConfigs. Every stored value must be a
        // String, or the cast below throws ClassCastException.
        Map<String, ?> allConfigs = DictConfigSpUtils.getSp().getAll();
        HashMap<String, List<NativeDictConfig>> map = new HashMap<>();
        for (String callingPkg : allConfigs.keySet()) {
            String json = (String) allConfigs.get(callingPkg);
            ArrayList<NativeDictConfig> dictConfigs = parseDictConfigsFromJson(json);
            map.put(callingPkg, dictConfigs);
        }
        return map;
    }

    /**
     * Get the dict configs from the pref by the given id.
     *
     * @param id - the id of the dict configs
     * @return dict configs from the pref by the given id
     */
    public Map<String, NativeDictConfig> getDictConfigs(String id) {
        // A missing id falls back to "[]" and gives an empty map. If two configs share a dict
        // name, the later one wins.
        String value = DictConfigSpUtils.getSp().getString(id, "[]");
        ArrayList<NativeDictConfig> dictList = DictConfigSpUtils.parseDictConfigsFromJson(value);
        Map<String, NativeDictConfig> map = new HashMap<>();
        // Gson returns null for a stored empty string, so the result can be null even with a
        // default.
        if (dictList != null) {
            for (NativeDictConfig dictConfig : dictList) {
                map.put(dictConfig.getDictName(), dictConfig);
            }
        }
        return map;
    }

    /**
     * get default dict configs, initialize the sp if update is true.
     *
     * @param update - should initialize the sp.
     * @return default dict configs from the preinstalled json file.
     */
    public Map<String, List<NativeDictConfig>> getDefaultDictConfigMap(boolean update) {
        // Each element of "data" must have source, callingPackageName and configs. Otherwise a
        // JSONException aborts initialisation.
        Map<String, List<NativeDictConfig>> defaultConfigMap = new HashMap<>();
        final AssetManager assetManager = ContextUtils.getContext().getAssets();
        try (final InputStream input = assetManager.open("PresetCustomDictConfigs.json")) {
            StringWriter writer = new StringWriter();
            org.apache.commons.io.IOUtils.copy(input, writer, StandardCharsets.UTF_8.name());
            String jsonString = writer.toString();
            final JSONArray array = new JSONObject(jsonString).getJSONArray("data");
            final int length = array.length();
            for (int i = 0; i < length; i++) {
                final JSONObject subject = array.getJSONObject(i);
                String source = subject.getString("source");
                String callingPkg = subject.getString("callingPackageName");
                String dictMapKey = getFullDictFilesPath(source, callingPkg);
                String configs = subject.getJSONArray("configs").toString();
                ArrayList<NativeDictConfig> dictConfigs = DictConfigSpUtils.parseDictConfigsFromJson(configs);
                // With update set, each preset overwrites whatever is stored under the same path
                // key.
                if (update) {
                    updateDictConfigs(dictMapKey, configs);
                }
                defaultConfigMap.put(dictMapKey, dictConfigs);
            }
        } catch (IOException | JSONException | NoSuchFieldError e) {
            e.printStackTrace();
            // A read or format error is fatal to initialisation rather than giving a partial map.
            throw new InitFatalException(QpLog.getTruncatedStackTraceString(e), 69);
        }
        return defaultConfigMap;
    }

    /**
     * get default dict configs.
     *
     * @return default dict configs from the preinstalled json file.
     */
    public Map<String, List<NativeDictConfig>> getDefaultDictConfigMap() {
        return getDefaultDictConfigMap(false);
    }

}
