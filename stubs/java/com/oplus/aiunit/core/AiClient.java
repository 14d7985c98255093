// Stand-in for the AI unit SDK's client (com.oplus.aiunit.core.AiClient): holds the detector and the
// lifecycle callbacks, and runs actions against the unit. The AI unit service is absent here; its
// units run in process (see Detector), so start() connects at once for a unit they run and fails
// (onAllFail) for any other.
package com.oplus.aiunit.core;

import android.content.Context;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.base.Detector;
import com.oplus.aiunit.core.base.OutputSlot;
import com.oplus.aiunit.core.callback.DetectCallback;
import com.oplus.aiunit.core.data.AIConfig;
import com.oplus.aiunit.core.protocol.common.ErrorCode;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AiClient<I extends BaseAiUnit, O extends OutputSlot> {
    /** One request against the unit; failure() answers when it cannot run. */
    public interface Action<T> {
        T run();

        default T failure(ErrorCode code, String msg) {
            return null;
        }
    }

    private final Context mContext;
    private final Detector<I, O> mDetector;
    private final String mTag;
    private final List<DetectCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean mStarted;

    public AiClient(Context context, Detector<I, O> detector, String tag) {
        mContext = context;
        mDetector = detector;
        mTag = tag;
    }

    public Context getContext() {
        return mContext;
    }

    public Detector<I, O> getDetector() {
        return mDetector;
    }

    public String getTAG() {
        return mTag;
    }

    public void add(DetectCallback callback) {
        mCallbacks.add(callback);
    }

    /** The unit is supported when the stand-in units run it. */
    public boolean checkSupported() {
        return LocalUnits.isSupported(mDetector.getName());
    }

    public ErrorCode start() {
        if (!checkSupported()) {
            for (DetectCallback callback : mCallbacks) {
                callback.onAllFail(mDetector.getName(), ErrorCode.kErrorNotSupport.value(), "unit not supported");
            }
            return ErrorCode.kErrorNotSupport;
        }
        if (!mStarted) {
            mStarted = true;
            AIConfig config = new AIConfig(mDetector.getName());
            for (DetectCallback callback : mCallbacks) {
                callback.onServiceConnect();
                callback.onStart(config);
            }
        }
        return ErrorCode.kErrorNone;
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            for (DetectCallback callback : mCallbacks) {
                callback.onOneDestroy(new AIConfig(mDetector.getName()));
            }
        }
    }

    public void destroy() {
        stop();
        for (DetectCallback callback : mCallbacks) {
            callback.onAllDestroy(mDetector.getName());
        }
        mCallbacks.clear();
    }

    public <T> T runAction(Action<T> action) {
        if (!checkSupported()) {
            return action.failure(ErrorCode.kErrorNotSupport, mDetector.getName() + " not supported");
        }
        try {
            return action.run();
        } catch (RuntimeException e) {
            return action.failure(ErrorCode.kErrorProcessFail, String.valueOf(e.getMessage()));
        }
    }
}
