// Stand-in for the AI unit SDK's input slot (com.oplus.aiunit.core.base.BaseAiUnit): the method
// and parameters, the input text/JSON, an optional bitmap and the messenger for streamed answers.
// setParam/putParam/putString and inputJson/setRequestJson/setInputString are the SDK's several
// names for the same parameter and input.
package com.oplus.aiunit.core.base;

import android.graphics.Bitmap;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.callback.IAIMessenger;

public class BaseAiUnit {
    private final FramePackage mFrame = new FramePackage();
    private String mInput;
    private Bitmap mBitmap;
    private IAIMessenger mMessenger;

    public void setParam(String key, String value) {
        mFrame.setParam(key, value);
    }

    public void putParam(String key, String value) {
        mFrame.setParam(key, value);
    }

    public void putString(String key, String value) {
        mFrame.setParam(key, value);
    }

    public String getParam(String key) {
        return mFrame.getParam(key);
    }

    public String getInputJson() {
        return mInput;
    }

    public void setInputJson(String input) {
        mInput = input;
    }

    public void setRequestJson(String input) {
        mInput = input;
    }

    public void setInputString(String input) {
        mInput = input;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public IAIMessenger getMessenger() {
        return mMessenger;
    }

    public void setMessenger(IAIMessenger messenger) {
        mMessenger = messenger;
    }
}
