/*
 * Lazily created singleton that stores restore outcomes as booleans in DmpSettings, with one key
 * per resource and one per resource plus table. Each key is the shared prefix joined directly to
 * the resource and table name. An unset key reads as true, so anything never marked invalid counts
 * as valid.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.utils.DmpSettings;

public class RestorePrefs {

    private static final String TAG = "RestorePrefs";

    private static volatile RestorePrefs sInstance;

    private static final String KEY_RESTORE_VALID_RESOURCE = "key_restore_valid_resource";

    private RestorePrefs() {
    }

    /**
     * Double-checked locking. The volatile sInstance makes the fully constructed instance visible
     * to other threads.
     */
    public static RestorePrefs getInstance() {
        if (sInstance == null) {
            synchronized (RestorePrefs.class) {
                if (sInstance == null) {
                    sInstance = new RestorePrefs();
                }
            }
        }
        return sInstance;
    }

    public boolean getValidResource(String resource) {
        return DmpSettings.getBoolean(KEY_RESTORE_VALID_RESOURCE + resource, true);
    }

    public boolean getValidResourceTable(String resource, String tableName) {
        // There is no separator between resource and table, so resource "ab" with table "c" uses
        // the same key as "a" with "bc".
        return DmpSettings.getBoolean(KEY_RESTORE_VALID_RESOURCE + resource + tableName, true);
    }

    public void setInvalidResource(String resource) {
        DmpSettings.setBoolean(KEY_RESTORE_VALID_RESOURCE + resource, false);
    }

    public void setInvalidResourceTable(String resource, String table) {
        DmpSettings.setBoolean(KEY_RESTORE_VALID_RESOURCE + resource + table, false);
    }

    public void setValidResource(String resource) {
        DmpSettings.setBoolean(KEY_RESTORE_VALID_RESOURCE + resource, true);
    }

    public void setValidResourceTable(String resource, String table) {
        DmpSettings.setBoolean(KEY_RESTORE_VALID_RESOURCE + resource + table, true);
    }
}
