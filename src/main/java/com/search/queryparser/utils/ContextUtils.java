/*
 * Keeps a process-wide Context and a token map in static fields so that code without its own
 * Context can reach them. Both read as null until the matching setter has run.
 */
package com.search.queryparser.utils;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class ContextUtils {
    /**
     * volatile makes a value set on one thread visible to readers on other threads.
     */
    private static volatile Context sContext;

    //key存放fieldName，value存放该字段下的词元；
    private static volatile Map<String, List<String>> sTokenStreamFieldName;

    public static Context getContext() {
        return sContext;
    }

    public static Map<String, List<String>> getTokenStreamFieldName() {
        return sTokenStreamFieldName;
    }

    public static void setContext(Context context) {
        ContextUtils.sContext = context;
    }

    public static void setTokenStreamFieldName(Map<String, List<String>> tokenStreamFieldName) {
        ContextUtils.sTokenStreamFieldName = tokenStreamFieldName;
    }
}
