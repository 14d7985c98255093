// Stand-in for the vendor scene event (com.oplus.osense.eventinfo.OsenseEventResult): its type,
// state and extra data.
package com.oplus.osense.eventinfo;

import android.os.BaseBundle;

public class OsenseEventResult {
    private final int mEventType;
    private final int mEventStateType;
    private final BaseBundle mExtraData;

    public OsenseEventResult(int eventType, int eventStateType, BaseBundle extraData) {
        mEventType = eventType;
        mEventStateType = eventStateType;
        mExtraData = extraData;
    }

    public int getEventType() {
        return mEventType;
    }

    public int getEventStateType() {
        return mEventStateType;
    }

    public BaseBundle getExtraData() {
        return mExtraData;
    }
}
