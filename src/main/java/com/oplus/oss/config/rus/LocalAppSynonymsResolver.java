/*
 * Queries the ROM update content provider for rows whose filter name is the synonyms config and
 * whose version is above a starting version. Only the highest such row is used, and its config
 * text is returned. Each instance serves one lookup: getConfig sets mNewRusVersion on success, and
 * callers read it afterwards through getNewRusVersion. It stays -1 otherwise.
 */
package com.oplus.oss.config.rus;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ProviderUtils;

public class LocalAppSynonymsResolver {
    /**
     * The config text is read from the column named "xml", and the manager parses it as JSON.
     */
    private static final String COLUMN_NAME_CONFIG = "xml";
    private static final String COLUMN_NAME_VERSION = "version";
    private static final String QUERY_SELECTION = "filtername=? and version>?";
    private static final String QUERY_SORT_ORDER = "version DESC";
    private static final String TAG = "LocalAppSynonymsResolver";
    private static final Uri RUS_SERVER_URI = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static final String[] QUERY_PROJECTIONS = {"version", COLUMN_NAME_CONFIG};
    private final int mInitRusVersion;
    private int mNewRusVersion = -1;
    private final String[] mQuerySelectionArgs;

    public LocalAppSynonymsResolver(int initRusVersion) {
        this.mInitRusVersion = initRusVersion;
        // The start version is bound as a string to the second placeholder of the selection.
        this.mQuerySelectionArgs = new String[]{LocalAppSynonymsManager.LOCAL_APP_SYNONYMS_CONFIG_NAME, String.valueOf(initRusVersion)};
    }

    public String getConfig() {
        DmpLog.info(TAG, "update config from rus, curVersion:" + this.mInitRusVersion);
        // Try-with-resources closes the cursor on every path. The descending sort puts the highest
        // version first.
        try (Cursor cursor = ProviderUtils.queryWithSelection(RUS_SERVER_URI, QUERY_PROJECTIONS, "filtername=? and version>?", this.mQuerySelectionArgs, QUERY_SORT_ORDER)) {
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                DmpLog.info(TAG, "getConfigFromRUS failed, count:" + (cursor == null ? null : Integer.valueOf(cursor.getCount())));
                return null;
            }
            int indexVersion = cursor.getColumnIndex("version");
            int indexXml = cursor.getColumnIndex(COLUMN_NAME_CONFIG);
            // getColumnIndex returns -1 for a column the provider did not return.
            if (indexVersion < 0 || indexXml < 0) {
                DmpLog.error(TAG, "getConfigFromRUS invalid result.");
                return null;
            }
            int rusVersion = cursor.getInt(indexVersion);
            String config = cursor.getString(indexXml);
            DmpLog.info(TAG, "getConfigFromRUS curVersion:" + this.mInitRusVersion + ", rusVersion:" + rusVersion);
            // Example: start version 4 with row version 4 returns null, while row version 7
            // continues and becomes mNewRusVersion.
            if (this.mInitRusVersion >= rusVersion) {
                return null;
            }
            if (TextUtils.isEmpty(config)) {
                DmpLog.error(TAG, "getConfigFromRUS no config");
                return null;
            }
            this.mNewRusVersion = rusVersion;
            return config;
        } catch (Exception e) {
            DmpLog.error(TAG, "getConfigFromRUS exception:" + e.getMessage());
        }
        return null;
    }

    public int getNewRusVersion() {
        return this.mNewRusVersion;
    }
}
