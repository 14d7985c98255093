// Stand-in for the vendor app-clone service (com.oplus.multiapp.OplusMultiAppManager): plain
// Android has no app clones, so it reports no support and no cloned apps.
package com.oplus.multiapp;

import android.os.UserHandle;
import java.util.ArrayList;
import java.util.List;

public class OplusMultiAppManager {
    private static final OplusMultiAppManager INSTANCE = new OplusMultiAppManager();

    public static OplusMultiAppManager getInstance() {
        return INSTANCE;
    }

    public boolean isMultiAppSupport() {
        return false;
    }

    public List<String> getMultiAppList(int userId) {
        return new ArrayList<>();
    }

    public List<Integer> getMultiAppUids(String packageName) {
        return new ArrayList<>();
    }

    public UserHandle getMultiAppUserHandle() {
        return null;
    }

    public String getMultiAppAlias(String packageName) {
        return null;
    }

    public String getMultiAppAlias(String packageName, int userId) {
        return null;
    }
}
