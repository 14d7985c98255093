/*
 * Static helpers over one private SharedPreferences file named by SP_NAME. Every method first
 * opens the file if sp is still null and caches it, so later calls use that cached object whatever
 * ctx they pass. Getters return defValue when the key is absent. Savers use commit, which writes
 * to disk on the calling thread before returning. The key constants name the values the update
 * code keeps, such as the version code that SAUUpdateBroadcastUtil compares against.
 */
package com.search.queryparser.downland;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
    public static final String SP_KEY_SAU_LAST_UPDATE = "SAU_LAST_UPDATE";
    public static final String SP_KEY_VERSION_CODE = "SP_KEY_VERSION_CODE";
    public static final String SP_KEY_MD5_CODE = "SP_KEY_MD5_CODE";
    public static final String SP_KEY_IS_UNZIP = "SP_KEY_IS_UNZIP";

    /**
     * Shared by every method; it is set on the first call and never replaced.
     */
    private static SharedPreferences sp;
    public final static String SP_NAME="simple_sp";

    public static boolean contains(Context ctx, String key) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        return sp.contains(key);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        return sp.getBoolean(key, defValue);
    }

    public static float getFloat(Context ctx, String key, float defValue) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        return sp.getFloat(key, defValue);
    }

    public static int getInt(Context ctx, String key, int defValue) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        // As with the other getters, a value stored under this key as a different type makes
        // SharedPreferences throw ClassCastException.
        return sp.getInt(key, defValue);
    }

    public static String getString(Context ctx, String key, String defValue) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        return sp.getString(key, defValue);
    }

    public static void saveBoolean(Context ctx, String key, boolean value) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        // Each save opens its own editor and commits one key, so several saves in a row mean
        // several disk writes.
        sp.edit().putBoolean(key, value).commit();
    }

    public static void saveFloat(Context ctx, String key, float value) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        sp.edit().putFloat(key, value).commit();
    }

    public static void saveInt(Context ctx, String key, int value) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        sp.edit().putInt(key, value).commit();
    }

    public static void saveString(Context ctx, String key, String value) {
        if(sp==null){
            sp=ctx.getSharedPreferences(SP_NAME,ctx.MODE_PRIVATE);
        }
        sp.edit().putString(key, value).commit();
    }

}
