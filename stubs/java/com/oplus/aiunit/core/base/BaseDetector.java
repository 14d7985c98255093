// Stand-in for the AI unit SDK's detector (com.oplus.aiunit.core.base.BaseDetector): names one AI
// unit and runs its requests. The units are a device service that is absent here, so process()
// hands the request to the local stand-in units (com.oplus.aiunit.core.LocalUnits), which answer
// from the input; a detector of its own kind may override process().
package com.oplus.aiunit.core.base;

import android.content.Context;
import com.oplus.aiunit.core.LocalUnits;
import com.oplus.aiunit.core.callback.IAIMessenger;
import com.oplus.aiunit.core.protocol.common.ErrorCode;

public class BaseDetector<I extends BaseAiUnit, O extends OutputSlot> {
    private final Context mContext;
    private final String mName;
    private IAIMessenger mMessenger;

    public BaseDetector(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public Context getContext() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    public void setMessenger(IAIMessenger messenger) {
        mMessenger = messenger;
    }

    @SuppressWarnings("unchecked")
    public I createInputSlot() {
        I slot = (I) new BaseAiUnit();
        slot.setMessenger(mMessenger);
        return slot;
    }

    @SuppressWarnings("unchecked")
    public O createOutputSlot() {
        return (O) new OutputSlot();
    }

    public ErrorCode process(I input, O output) {
        return LocalUnits.process(mName, input, output);
    }

    protected int getApiLevel() {
        return 0;
    }

    protected int[] getConfigMemoryPool() {
        return new int[0];
    }
}
