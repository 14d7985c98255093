// Stand-in for the AI unit SDK's detector (com.oplus.aiunit.core.base.Detector): names one AI unit
// and runs its requests. The units are a device service that is absent here, so process() checks
// the input (preProcess) and hands the request to the local stand-in units
// (com.oplus.aiunit.core.LocalUnits), which answer from the input; a unit they do not run answers
// kErrorNotSupport. A detector of its own kind may override process().
package com.oplus.aiunit.core.base;

import android.content.Context;
import android.os.Bundle;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.LocalUnits;
import com.oplus.aiunit.core.protocol.common.ErrorCode;

public class Detector<I extends BaseAiUnit, O extends OutputSlot> implements AiContext {
    protected final Context mContext;
    private final String mName;
    private Object mParameters;

    public Detector(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public Context getContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    /** Loads the unit: kErrorNone when the stand-in units run it, else kErrorNotSupport. */
    public ErrorCode start() {
        return LocalUnits.isSupported(mName) ? ErrorCode.kErrorNone : ErrorCode.kErrorNotSupport;
    }

    public void stop() {
    }

    /** The unit's run parameters (a DataSpec such as OcrNpuParameters), kept for its requests. */
    public void setParameters(Object parameters) {
        mParameters = parameters;
    }

    @SuppressWarnings("unchecked")
    public I createInputSlot() {
        return (I) new BaseAiUnit(this);
    }

    @SuppressWarnings("unchecked")
    public O createOutputSlot() {
        return (O) new OutputSlot(this);
    }

    public ErrorCode process(I input, O output) {
        FramePackage frame = output.framePackage();
        preProcess(input, output, frame);
        for (ErrorCode code : ErrorCode.values()) {
            if (code != ErrorCode.kErrorNone && code.value() == frame.errorCode()) return code;
        }
        return LocalUnits.process(mName, input, output);
    }

    /** Checks the input before it is run; a problem is set as the frame's error code. */
    protected void preProcess(BaseAiUnit input, OutputSlot output, FramePackage frame) {
    }

    /** The unit's options sent with each request. */
    protected Bundle getExtras() {
        return new Bundle();
    }

    protected int[] getConfigMemoryPool() {
        return new int[0];
    }
}
