/*
 * Holds a text parser name with two flags for online and offline use.
 */
package com.oplus.oss.config.oss;

public class PreloadTextParser {

    private String mParserName;
    private boolean mOnline;
    private boolean mOffline;

    public boolean getOffline() {
        return mOffline;
    }

    public boolean getOnline() {
        return mOnline;
    }

    public String getParserName() {
        return mParserName;
    }

    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public void setParserName(String parserName) {
        mParserName = parserName;
    }

    /**
     * Every instance passes whatever its name or flags, so OSSCoreConfig only checks that parsers
     * exist.
     */
    public boolean validConfig() {
        return true;
    }

}
