// Stand-in for the AI subsystem SDK's unit client (com.oplus.aisubsystem.core.client.AiClient): runs
// actions against the named unit and infers with it. The AI unit service is absent here; its units
// run in process (com.oplus.aiunit.core.LocalUnits), so an action on a unit they do not run fails
// with kErrorNotSupport, and an inference reports the unit's outcome to the inference callback.
package com.oplus.aisubsystem.core.client;

import android.content.Context;
import com.oplus.aiunit.core.FramePackage;
import com.oplus.aiunit.core.LocalUnits;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.base.OutputSlot;
import com.oplus.aiunit.core.protocol.common.ErrorCode;

public class AiClient {
    /** One request against the unit; failure() answers when it cannot run. */
    public interface Action<T> {
        T run();

        default T failure(ErrorCode code, String msg) {
            return null;
        }
    }

    /** Told the outcome of one inference over the given slots. */
    public abstract static class InferenceCallback {
        private final BaseAiUnit mInputSlot;
        private final OutputSlot mOutputSlot;

        public InferenceCallback(BaseAiUnit inputSlot, OutputSlot outputSlot) {
            mInputSlot = inputSlot;
            mOutputSlot = outputSlot;
        }

        public abstract void onInferenceSuccess(OutputSlot outputSlot);

        public abstract void onInferenceFailure(int errCode, String msg);
    }

    private final Context mContext;
    private final String mName;
    private final ClientSettings mSettings;
    private volatile InferenceCallback mInferenceCallback;

    public AiClient(Context context, String name, ClientSettings settings) {
        mContext = context;
        mName = name;
        mSettings = settings;
    }

    public <T> T runAction(Action<T> action) {
        if (!LocalUnits.isSupported(mName)) {
            return action.failure(ErrorCode.kErrorNotSupport, mName + " not supported");
        }
        try {
            return action.run();
        } catch (RuntimeException e) {
            return action.failure(ErrorCode.kErrorProcessFail, String.valueOf(e.getMessage()));
        }
    }

    public BaseAiUnit createInputSlot() {
        return new BaseAiUnit();
    }

    public OutputSlot createOutputSlot() {
        return new OutputSlot();
    }

    /** The callback told the outcome of the next inference. */
    public void setInferenceCallback(InferenceCallback callback) {
        mInferenceCallback = callback;
    }

    /** Runs the unit over the input slot with the request's parameters into the output slot. */
    public void infer(BaseAiUnit inputSlot, OutputSlot outputSlot, FramePackage request) {
        InferenceCallback callback = mInferenceCallback;
        mInferenceCallback = null;
        request.copyTo(inputSlot);
        ErrorCode code = LocalUnits.process(mName, inputSlot, outputSlot);
        if (callback == null) return;
        if (code == ErrorCode.kErrorNone) {
            callback.onInferenceSuccess(outputSlot);
        } else {
            callback.onInferenceFailure(code.value(), outputSlot.framePackage().errorMessage());
        }
    }
}
