/*
 * Reads one RUS config entry from the ROM update content provider. The constructor fixes a version
 * floor. getConfig then queries rows named RUS_CONFIG_NAME above that floor, highest version
 * first, returns the first row's JSON and records its version for getNewRusVersion, so getConfig
 * must run first.
 */
package com.oplus.oss.config.rus;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.common.utils.DmpLog;

public class RUSResolver {
    private static final String COLUMN_NAME_CONFIG = "xml";
    private static final String COLUMN_NAME_VERSION = "version";
    /**
     * Selection args bind the filter name and the floor, with the floor passed as a decimal
     * string.
     */
    private static final String QUERY_SELECTION = "filtername=? and " + COLUMN_NAME_VERSION + ">?";
    private static final String QUERY_SORT_ORDER = COLUMN_NAME_VERSION + " DESC";
    private static final String TAG = "RUSResolver";
    private static final Uri RUS_SERVER_URI =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static final String[] QUERY_PROJECTIONS = {COLUMN_NAME_VERSION, COLUMN_NAME_CONFIG};

    /**
     * Stays -1 unless getConfig returned a non-empty config.
     */
    private int mNewRusVersion = -1;
    private final int mInitRusVersion;
    private final String[] mQuerySelectionArgs;

    public RUSResolver(int version) {
        mInitRusVersion = version;
        mQuerySelectionArgs = new String[] {RUSManager.RUS_CONFIG_NAME, String.valueOf(version)};
    }

    public String getConfig() {
        DmpLog.info(TAG, "update config from rus, curVersion:" + mInitRusVersion);
        try (Cursor cursor = ProviderUtils.queryWithSelection(RUS_SERVER_URI, QUERY_PROJECTIONS, QUERY_SELECTION,
                mQuerySelectionArgs, QUERY_SORT_ORDER)) {
            // With the descending sort the first row has the highest version: floor 5 with rows 6
            // and 7 yields row 7.
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                DmpLog.info(TAG, "getConfigFromRUS failed, count:"
                        + ((cursor == null) ? null : Integer.valueOf(cursor.getCount())));
                return null;
            }

            int versionIndex = cursor.getColumnIndex(COLUMN_NAME_VERSION);
            int configIndex = cursor.getColumnIndex(COLUMN_NAME_CONFIG);
            if (versionIndex < 0 || configIndex < 0) {
                DmpLog.error(TAG, "getConfigFromRUS invalid result.");
                return null;
            }

            int version = cursor.getInt(versionIndex);
            String config = cursor.getString(configIndex);
            DmpLog.info(TAG, "getConfigFromRUS curVersion:" + mInitRusVersion + ", rusVersion:" + version);
            // Checked again here, so a non-null result always has a version above the floor,
            // whatever rows the provider returns; an empty config at that version returns null.
            if (mInitRusVersion < version) {
                if (TextUtils.isEmpty(config)) {
                    DmpLog.error(TAG, "getConfigFromRUS no config");
                } else {
                    this.mNewRusVersion = version;
                    return config;
                }
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "getConfigFromRUS exception:" + e.getMessage());
        }
        return null;
    }

    public int getNewRusVersion() {
        return mNewRusVersion;
    }
}
