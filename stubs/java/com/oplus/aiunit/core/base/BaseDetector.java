// Stand-in for the AI unit SDK's detector base of the newer clients (com.oplus.aiunit.core.base.
// BaseDetector): a Detector whose input slots carry the messenger of streamed answers.
package com.oplus.aiunit.core.base;

import android.content.Context;
import com.oplus.aiunit.core.callback.IAIMessenger;

public class BaseDetector<I extends BaseAiUnit, O extends OutputSlot> extends Detector<I, O> {
    private IAIMessenger mMessenger;

    public BaseDetector(Context context, String name) {
        super(context, name);
    }

    public void setMessenger(IAIMessenger messenger) {
        mMessenger = messenger;
    }

    @Override
    public I createInputSlot() {
        I slot = super.createInputSlot();
        slot.setMessenger(mMessenger);
        return slot;
    }

    protected int getApiLevel() {
        return 0;
    }
}
