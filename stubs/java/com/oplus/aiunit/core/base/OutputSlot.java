// Stand-in for the AI unit SDK's output slot (com.oplus.aiunit.core.base.OutputSlot): the unit's
// result text and its frame (error code and message). jsonResult/resultJson()/getResult()/
// getOutputString()/getResultString() are the SDK's several names for the same result.
package com.oplus.aiunit.core.base;

import android.os.Bundle;
import com.oplus.aiunit.core.FramePackage;

public class OutputSlot {
    private final FramePackage mFrame = new FramePackage();
    private final Bundle mParams = new Bundle();
    private String mResult;

    public OutputSlot() {
    }

    public OutputSlot(AiContext context) {
    }

    public void setResult(String result) {
        mResult = result;
    }

    public String getJsonResult() {
        return mResult;
    }

    public String resultJson() {
        return mResult;
    }

    public String getResult() {
        return mResult;
    }

    public String getOutputString() {
        return mResult;
    }

    public String getResultString() {
        return mResult;
    }

    /** The named values the unit answers with. */
    public Bundle getParams() {
        return mParams;
    }

    public FramePackage framePackage() {
        return mFrame;
    }
}
