/*
 * Holds three action strings, for the available, database-full and fatal-error states, behind
 * plain getters and setters.
 */
package com.oplus.oss.config.oss;

public class ServiceStatus {
    private String mAvailableAction;
    private String mDbFullAction;
    private String mFatalErrorAction;

    public String getAvailableAction() {
        return mAvailableAction;
    }

    public String getDbFullAction() {
        return mDbFullAction;
    }

    public String getFatalErrorAction() {
        return mFatalErrorAction;
    }

    public void setAvailableAction(String str) {
        mAvailableAction = str;
    }

    public void setDbFullAction(String str) {
        mDbFullAction = str;
    }

    public void setFatalErrorAction(String str) {
        mFatalErrorAction = str;
    }

    /**
     * Returns true whatever the fields hold, including when all three are null.
     */
    public boolean validConfig() {
        return true;
    }
}
