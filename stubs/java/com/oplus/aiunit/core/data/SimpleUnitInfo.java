// Stand-in for the AI unit SDK's unit status (com.oplus.aiunit.core.data.SimpleUnitInfo): whether
// a unit can run, its state and its version.
package com.oplus.aiunit.core.data;

public class SimpleUnitInfo {
    private final String mName;
    private final boolean mAvailable;
    private final boolean mUnsupportedBySelf;
    private final int mState;
    private final long mUnitVersion;

    public SimpleUnitInfo(String name, boolean available, boolean unsupportedBySelf, int state, long unitVersion) {
        mName = name;
        mAvailable = available;
        mUnsupportedBySelf = unsupportedBySelf;
        mState = state;
        mUnitVersion = unitVersion;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isUnsupportedBySelf() {
        return mUnsupportedBySelf;
    }

    public int getState() {
        return mState;
    }

    public long getUnitVersion() {
        return mUnitVersion;
    }

    @Override
    public String toString() {
        return "SimpleUnitInfo(" + mName + ", " + mState + ")";
    }
}
