package com.search.dict;

import android.text.TextUtils;

import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.Reflection;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * build into some form needed dict for every kind of application
 */
public class DictManager {
    private static final String TAG = DictManager.class.getSimpleName();

    /**
     * Each name maps to a class in this package by reflection, so adding a name needs a matching
     * QueryDict class.
     */
    private static final List<String> RESOURCE_NAMES = Collections.unmodifiableList(Stream.of(
            "settings"
    ).collect(Collectors.toList()));

    private static final String QUERY_DICT_SUFFIX = "QueryDict";

    private ConcurrentMap<String, IQueryDict> mDictSet;

    /**
     * volatile keeps other threads from seeing a half-built instance through the unlocked first
     * check.
     */
    private static volatile DictManager mInstance = null;

    /**
     * constructor
     */
    public DictManager() {
        mDictSet = new ConcurrentHashMap<>();
    }

    /**
     * Turns "settings" into "Settings"; null and empty input come back unchanged.
     */
    private String capitalize(String words) {
        if (!TextUtils.isEmpty(words)) {
            return (words.substring(0, 1).toUpperCase() + words.substring(1).toLowerCase());
        }
        return words;
    }

    /**
     * get instance of this class
     * @return DictManager's instance
     */
    public static DictManager getInstance() {
        if (null == mInstance) {
            synchronized (DictManager.class) {
                if (null == mInstance) {
                    mInstance = new DictManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * return a instance of IQueryDict with specified resource name
     * @param resourceName the specified resource name
     * @return a instance of IQueryDict
     */
    public IQueryDict getDict(String resourceName) {
        QpLog.d(TAG, "resourceName : " + resourceName);
        // Null when the name is unknown or its dict could not be created.
        return mDictSet.get(resourceName);
    }

    /**
     * init from the dict root path
     * @param dictRootPath the root path of dict files
     * @return always true; dicts whose instance cannot be created are skipped
     */
    public boolean init(String dictRootPath) {
        for (String resourceName : RESOURCE_NAMES) {
            // For "settings" this builds com.search.dict.SettingsQueryDict, which needs a
            // constructor taking one String.
            String className = IQueryDict.class.getPackage().getName() + "."
                    + capitalize(resourceName) + QUERY_DICT_SUFFIX;
            QpLog.d(TAG, "className : " + className);
            IQueryDict iQueryDict = (IQueryDict) Reflection.getInstance(
                    className, new Class[] {String.class}, new Object[] {dictRootPath});
            // A dict that could not be created is left out of the map, and the other names still
            // load.
            if (iQueryDict == null) {
                continue;
            }
            mDictSet.put(resourceName, iQueryDict);
        }

        return true;
    }
}
