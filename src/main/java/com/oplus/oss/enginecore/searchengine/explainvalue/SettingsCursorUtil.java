/*
 * Keeps, per package, the set of settings entries that a settings content provider reports under
 * its non-index query, each stored as package&authority&dataKeyReference. It also caches the
 * packages that expose a search-indexables provider. fetchNonIndex runs a full provider query that
 * replaces the in-memory map. fetchNonIndexByPkgNames merges per-package results and raises a
 * counter that makes the next fetchNonIndex run a full query. Both update sLastNonIndexMap, which
 * is persisted as JSON in the settings scoped prefs and restored by loadNonIndexCache.
 * ResultPayload turns stored payload bytes back into an Intent.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.reflect.TypeToken;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ParcelUtils;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCursorUtil {
    public static final String TAG = "SettingsCursorUtil";
    private static final String KEY_INDEXABLE_APPS = "indexable_apps";
    private static final String KEY_LAST_NON_INDEX = "last_non_index";
    private static final String INDEXABLE_APPS_ACTION = "android.content.action.SEARCH_INDEXABLES_PROVIDER";
    //获取map入口
    private static final String NON_INDEX_URI_PREFIX = "content://com.android.settings.intelligence.OplusSearchProvider/cmd/query_non_index";
    private static final String SITE_MAP_PACKAGE = "package";
    private static final String SITE_MAP_AUTHORITY = "authority";
    private static final String SITE_MAP_DATA_KEY_REFERENCE = "data_key_reference";
    /**
     * Scratch map for the full query; it is cleared at the start of each query and copied into
     * sLastNonIndexMap only when non-empty.
     */
    private static final ConcurrentHashMap<String, HashSet<String>> NON_INDEX_MAP = new ConcurrentHashMap<>();
    private static final int FLAG_DEFAULT = 0;
    private static final int FLAG_UPDATE_CACHE = 1;
    /**
     * Map handed to callers: package name to the set of createIdentify strings for its non-indexed
     * entries. Empty means neither the provider nor the prefs cache has supplied data yet.
     */
    private static ConcurrentHashMap<String, HashSet<String>> sLastNonIndexMap = new ConcurrentHashMap<>();
    /**
     * A value above zero means a full fetch is needed. It starts at FLAG_UPDATE_CACHE so the first
     * fetchNonIndex queries, rises by one per package that queryByPackage finds changed, and is
     * reset to zero only by a successful full query.
     */
    private static AtomicInteger sNeedUpdateCacheFlag = new AtomicInteger(FLAG_UPDATE_CACHE);

    /**
     * Returns null for null bytes; otherwise it unmarshalls the bytes with ResultPayload.CREATOR,
     * whose parcel layout is a single Intent, and returns that Intent.
     */
    public static Intent assembleIntent(byte[] payloadBytes) {
        if (payloadBytes == null) {
            return null;
        }
        ResultPayload resultPayload = ParcelUtils.unmarshallParcelable(payloadBytes, ResultPayload.CREATOR);
        return resultPayload.getIntent();
    }

    /**
     * Joins the three values with '&'; for example pkg, auth and ref give pkg&auth&ref, and a null
     * part becomes the text null.
     */
    public static String createIdentify(String packageName, String authority, String dataKeyReference) {
        return packageName + "&" + authority + "&" + dataKeyReference;
    }

    /**
     * Synchronized, so full fetches run one at a time; returns at once when the update flag is
     * zero.
     */
    public synchronized static void fetchNonIndex() {
        if (!isNeedUpdateAllNonIndex()) {
            return;
        }
        long start = System.currentTimeMillis();
        Uri uri = Uri.parse(NON_INDEX_URI_PREFIX);
        query(uri);
        long end = System.currentTimeMillis();
        DmpLog.info(TAG, "fetchNonIndex finish, size: " + NON_INDEX_MAP.size() + ", cost " + (end - start) + "ms");

    }

    public static void fetchNonIndexByPkgNames(String pkgNames) {
        long start = System.currentTimeMillis();
        queryByPackage(NON_INDEX_URI_PREFIX, pkgNames);

        long end = System.currentTimeMillis();
        DmpLog.info(TAG, "fetchNonIndex by package name finish, packageNames: " + pkgNames + ", cost " + (end - start) + "ms");
    }

    /**
     * Returns the live map itself rather than a copy, so callers see later changes made by the
     * fetch and load methods.
     */
    public static ConcurrentHashMap<String, HashSet<String>> getNonIndexMap() {
        DmpLog.info(TAG, "getNonIndexMap size: " + sLastNonIndexMap.size());
        return sLastNonIndexMap;
    }

    public static boolean isNeedUpdateAllNonIndex() {
        return sNeedUpdateCacheFlag.get() > FLAG_DEFAULT;
    }

    /**
     * True once the provider or the prefs cache has put at least one package into the map.
     */
    public static boolean isNonIndexFinished() {
        return !sLastNonIndexMap.isEmpty();
    }

    /**
     * Reads the JSON written by queryAndCacheIndexableApps, an object whose indexable_apps key
     * holds an array of package names. Returns null, not an empty list, when the entry is missing
     * or cannot be parsed.
     */
    public static List<String> loadIndexableApps() {
        ScopedPrefs prefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId("settings"));
        String indexableApps = prefs.getString(KEY_INDEXABLE_APPS, "");
        if (!TextUtils.isEmpty(indexableApps)) {
            try {
                List<String> indexableAppsList = new ArrayList<>();
                JSONObject json = new JSONObject(indexableApps);
                JSONArray jsonArray = json.getJSONArray(KEY_INDEXABLE_APPS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    indexableAppsList.add(jsonArray.getString(i));
                }
                DmpLog.debug(TAG, "load indexable apps cache, size = " + indexableAppsList.size());
                return indexableAppsList;
            } catch (JSONException e) {
                DmpLog.error(TAG, "load cache error: " + e);
            }
        } else {
            DmpLog.debug(TAG, "load indexable apps cache not found.");
        }
        return null;
    }

    /**
     * Restores the map from prefs only while it is still empty, so cached data does not replace
     * results already held in memory.
     */
    public static void loadNonIndexCache() {
        if (!sLastNonIndexMap.isEmpty()) {
            return;
        }
        ScopedPrefs prefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId("settings"));
        String nonIndex = prefs.getString(KEY_LAST_NON_INDEX, "");
        if (!TextUtils.isEmpty(nonIndex)) {
            TypeToken<ConcurrentHashMap<String, HashSet<String>>> pairList = new TypeToken<ConcurrentHashMap<String, HashSet<String>>>() {
            };
            sLastNonIndexMap.putAll(GsonHelper.fromJsonType(nonIndex, pairList.getType()));
            DmpLog.info(TAG, "load nonIndex cache, size = " + sLastNonIndexMap.size());
        } else {
            DmpLog.debug(TAG, "local NonIndex map not found.");
        }
    }

    private static void query(Uri uri) {
        // The flag is read before querying, so the compareAndSet below resets it only if no
        // per-package update raised it during the query. A raised flag keeps the next
        // fetchNonIndex doing a full query.
        int flagAtStart = sNeedUpdateCacheFlag.get();
        try (Cursor cursor = ProviderUtils.query(uri, null, null)) {
            // A null cursor leaves the map, the flag and the prefs unchanged, so the next
            // fetchNonIndex tries again.
            if (cursor == null) {
                return;
            }
            NON_INDEX_MAP.clear();
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex(SITE_MAP_PACKAGE));
                String authority = cursor.getString(cursor.getColumnIndex(SITE_MAP_AUTHORITY));
                String dataReference = cursor.getString(cursor.getColumnIndex(SITE_MAP_DATA_KEY_REFERENCE));
                // Rows are grouped by package, and repeated identifiers for the same package
                // collapse into one set entry.
                if (NON_INDEX_MAP.containsKey(packageName)) {
                    HashSet<String> tempSet = NON_INDEX_MAP.get(packageName);
                    if (tempSet != null) {
                        tempSet.add(createIdentify(packageName, authority, dataReference));
                    }
                } else {
                    HashSet<String> tempSet = new HashSet<>();
                    tempSet.add(createIdentify(packageName, authority, dataReference));
                    NON_INDEX_MAP.put(packageName, tempSet);
                }
            }
            // An empty result is ignored rather than wiping the map. Otherwise retainAll drops
            // packages no longer reported, every reported package's set is replaced, and the whole
            // map is rewritten to prefs.
            if (!NON_INDEX_MAP.isEmpty()) {
                sLastNonIndexMap.keySet().retainAll(NON_INDEX_MAP.keySet());
                sLastNonIndexMap.putAll(NON_INDEX_MAP);
                sNeedUpdateCacheFlag.compareAndSet(flagAtStart, FLAG_DEFAULT);
                // 本地缓存nonIndex
                JSONObject cacheJson = new JSONObject(sLastNonIndexMap);
                ScopedPrefs scopedPrefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId("settings"));
                scopedPrefs.putValue(KEY_LAST_NON_INDEX, cacheJson.toString());
                DmpLog.info(TAG, "update nonIndex db.");
            }
        }
    }

    /**
     * Asks PackageManager for content providers handling the search-indexables action, with flags
     * of zero, and collects their package names; a package with several such providers appears
     * more than once. An empty result returns null and leaves the cache as it was; otherwise the
     * list is saved under indexable_apps and returned.
     */
    public static List<String> queryAndCacheIndexableApps() {
        PackageManager packageManager = ContextUtils.getContext().getPackageManager();
        Intent queryIntent = new Intent();
        queryIntent.setAction(INDEXABLE_APPS_ACTION);
        List<String> indexableApps = packageManager.queryIntentContentProviders(queryIntent, FLAG_DEFAULT)
                .stream()
                .filter(providerInfo -> {
                    return providerInfo.providerInfo != null;
                })
                .map(resolveInfo -> resolveInfo.providerInfo.packageName)
                .collect(Collectors.toList());

        if (indexableApps.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray(indexableApps);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_INDEXABLE_APPS, jsonArray);
        } catch (JSONException e) {
            DmpLog.debug(TAG, "cache error: " + e);
            return null;
        }
        ScopedPrefs scopedPrefs = new ScopedPrefs(ConfigManager.getInstance().getResourceId("settings"));
        scopedPrefs.putValue(KEY_INDEXABLE_APPS, jsonObject.toString());
        return indexableApps;
    }

    /**
     * Queries the provider with the packages parameter set to pkgNames exactly as given, then
     * merges the result. Packages absent from the result are left untouched; a package whose set
     * is new or differs is replaced and raises the update flag by one.
     */
    private static void queryByPackage(String uri, String pkgNames) {
        try (Cursor cursor = ProviderUtils.query(Uri.parse(uri + "?packages=" + pkgNames), null, null)) {
            if (cursor == null) {
                return;
            }

            ConcurrentHashMap<String, HashSet<String>> nonIndexMap = new ConcurrentHashMap<>();
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex(SITE_MAP_PACKAGE));
                String authority = cursor.getString(cursor.getColumnIndex(SITE_MAP_AUTHORITY));
                String dataReference = cursor.getString(cursor.getColumnIndex(SITE_MAP_DATA_KEY_REFERENCE));
                if (nonIndexMap.containsKey(packageName)) {
                    HashSet<String> tempSet = nonIndexMap.get(packageName);
                    if (tempSet != null) {
                        tempSet.add(createIdentify(packageName, authority, dataReference));
                    }
                } else {
                    HashSet<String> tempSet = new HashSet<>();
                    tempSet.add(createIdentify(packageName, authority, dataReference));
                    nonIndexMap.put(packageName, tempSet);
                }
            }
            if (!nonIndexMap.isEmpty()) {
                Iterator<String> itPkg = nonIndexMap.keySet().iterator();
                while (itPkg.hasNext()) {
                    String pkg = itPkg.next();
                    HashSet<String> newNonIndexSet = nonIndexMap.get(pkg);
                    if (sLastNonIndexMap.containsKey(pkg)) {
                        HashSet<String> oldNonIndexSet = sLastNonIndexMap.get(pkg);
                        // Example: an old set {a, b} and a new set {a, c} have equal sizes but
                        // differ, so the content-changed branch logs, the set is replaced and the
                        // flag rises. An equal set is skipped and the flag is not touched.
                        if (newNonIndexSet.size() != oldNonIndexSet.size()) {
                            DmpLog.info(TAG, "NonIndex size changed for pkg: " + pkg);
                        } else {
                            if (newNonIndexSet.equals(oldNonIndexSet)) {
                                continue;
                            } else {
                                DmpLog.info(TAG, "NonIndex content changed for pkg: " + pkg);
                            }
                        }
                    }
                    sLastNonIndexMap.put(pkg, newNonIndexSet);
                    sNeedUpdateCacheFlag.incrementAndGet();
                }
            }
        }
    }

    /**
     * Parcelable holding only a settings result's Intent, written with writeParcelable and read
     * back with readParcelable.
     */
    public static class ResultPayload implements Parcelable {
        public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {
            @Override
            public ResultPayload createFromParcel(Parcel in) {
                return new ResultPayload(in, null);
            }

            @Override
            public ResultPayload[] newArray(int size) {
                return new ResultPayload[size];
            }
        };
        public final Intent intent;

        /**
         * The helper parameter is ignored; the parcel is read exactly as the one-argument
         * constructor reads it.
         */
        public ResultPayload(Parcel in, SearchExplainHelper helper) {
            this(in);
        }

        public ResultPayload(Parcel in) {
            // Reads with this class's class loader, matching the single writeParcelable call in
            // writeToParcel.
            this.intent = (Intent) in.readParcelable(ResultPayload.class.getClassLoader());
        }

        public Intent getIntent() {
            return this.intent;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PayloadType {
            int INTENT = 0;
            int INLINE_SLIDER = 1;
            int INLINE_SWITCH = 2;
            int INLINE_LIST = 3;
            int SAVED_QUERY = 4;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.intent, flags);
        }
    }
}
