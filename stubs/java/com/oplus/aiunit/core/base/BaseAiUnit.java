// Stand-in for the AI unit SDK's input slot (com.oplus.aiunit.core.base.BaseAiUnit): the method
// and parameters, the input text/JSON, an optional bitmap or input frames, and the messenger for
// streamed answers.
// setParam/putParam/putString and inputJson/setRequestJson/setInputString are the SDK's several
// names for the same parameter and input.
package com.oplus.aiunit.core.base;

import android.graphics.Bitmap;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.FrameUnit;
import java.util.ArrayList;
import java.util.List;
import com.oplus.aiunit.core.callback.IAIMessenger;

public class BaseAiUnit {
    private final FramePackage mFrame = new FramePackage();
    private String mInput;
    private Bitmap mBitmap;
    private IAIMessenger mMessenger;
    private final List<FrameUnit> mFrames = new ArrayList<>();

    public BaseAiUnit() {
    }

    public BaseAiUnit(AiContext context) {
    }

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

    /** Sets the bitmap as the one input frame; nonzero when it cannot be read (recycled). */
    public int setBitmap(Bitmap bitmap, boolean useShMem) {
        if (bitmap.isRecycled()) return 1;
        mBitmap = bitmap;
        clearInput();
        if (useShMem) addSharedBitmap(bitmap, false);
        else addFrameUnit(new FrameUnit(bitmap, "input_0"));
        return 0;
    }

    public IAIMessenger getMessenger() {
        return mMessenger;
    }

    public void setMessenger(IAIMessenger messenger) {
        mMessenger = messenger;
    }

    public void clearInput() {
        mFrames.clear();
    }

    public void addFrameUnit(FrameUnit unit) {
        mFrames.add(unit);
    }

    /** Shared memory is an on-device transport; here the bitmap is added as a plain frame. */
    public void addSharedBitmap(Bitmap bitmap, boolean shareBitmap) {
        mFrames.add(new FrameUnit(bitmap, "input_" + mFrames.size()));
    }

    public FrameUnit getFrameUnit(int index) {
        return index < mFrames.size() ? mFrames.get(index) : null;
    }

    /** Prepares the input frames for the unit; the frame returned carries the error code (0 = ready). */
    public FramePackage process() {
        FramePackage frame = new FramePackage();
        if (mFrames.isEmpty()) frame.setError(1, "no input frame");
        return frame;
    }
}
