/*
 * Keeps one boolean setting in DmpSettings, false by default, and reads it fresh on each
 * isOpenSearch call. Access goes through an eagerly built shared instance.
 */
package com.oplus.oss.enginecore.searchengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;

public class SearchOtherAppFileManager {
    public static final SearchOtherAppFileManager instance = new SearchOtherAppFileManager();

    public static SearchOtherAppFileManager getInstance() {
        return instance;
    }

    public SearchOtherAppFileManager() {
        try {
            // The constructor only logs the current value. Any failure while reading the setting
            // is logged and swallowed.
            boolean isOpen = DmpSettings.getBoolean("SearchOtherAppFileManager-IsOpenSearch", false);
            DmpLog.info("SearchOtherAppFileManager", "isOpenSearch:" + isOpen);
        } catch (Throwable e) {
            DmpLog.errorWithThrowable("SearchOtherAppFileManager", "SearchOtherAppFileManager error", e);
        }
    }

    public boolean isOpenSearch() {
        return DmpSettings.getBoolean("SearchOtherAppFileManager-IsOpenSearch", false);
    }

    public boolean saveOpenSearch(boolean isOpen){
        // Returns the result that DmpSettings.setBoolean reports.
        boolean result = DmpSettings.setBoolean("SearchOtherAppFileManager-IsOpenSearch", isOpen);
        if (result) {
            return true;
        } else {
            return false;
        }
    }
}
