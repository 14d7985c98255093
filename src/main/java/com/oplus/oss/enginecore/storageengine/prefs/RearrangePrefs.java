/*
 * Scoped preferences with the group name fixed to "RearrangePrefs".
 */
package com.oplus.oss.enginecore.storageengine.prefs;

public class RearrangePrefs extends ScopedPrefs {

    public RearrangePrefs(int groupId) {
        super(groupId, "RearrangePrefs");
    }

}
