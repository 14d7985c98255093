/*
 * Reads and writes settings through DatabaseManager, keyed by a group id and a group name; the
 * one-argument constructor uses an empty name.
 */
package com.oplus.oss.enginecore.storageengine.prefs;

import com.oplus.oss.enginecore.storageengine.DatabaseManager;

public class ScopedPrefs {
    public final int groupId;
    public final String groupName;

    public ScopedPrefs(int groupId) {
        this(groupId, "");
    }

    public ScopedPrefs(int groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public final boolean putValue(String key, Object value) {
        return DatabaseManager.getInstance().setSettingValue(groupId, groupName, key, value);
    }

    public final String getString(String key, String defaultValue) {
        return DatabaseManager.getInstance().getSettingString(groupId, groupName, key, defaultValue);
    }

    public final long getLong(String key, long defaultValue) {
        return DatabaseManager.getInstance().getSettingLong(groupId, groupName, key, defaultValue);
    }

    public final int getInt(String key, long defaultValue) {
        // Narrows the stored long to int by a cast; the default is passed on as a long.
        return (int) this.getLong(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return DatabaseManager.getInstance().isSettingTrue(groupId, groupName, key, defaultValue);
    }

    public final boolean containsKey() {
        // Deletes this group's settings through deleteSetting and returns its result; no key is
        // looked up.
        return DatabaseManager.getInstance().deleteSetting(groupId, groupName);
    }

    public final void removeAll() {
        // Opens the group's transaction; call commit to mark it successful and then clearGroup to
        // end it, in that order.
        DatabaseManager.getInstance().beginTransaction(groupId);
    }

    public final void commit() {
        DatabaseManager.getInstance().markTransactionSuccessful(groupId);
    }

    public final void clearGroup() {
        DatabaseManager.getInstance().endTransaction(groupId);
    }
}
