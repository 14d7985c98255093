// Stand-in for the COUI multi-line card input view (com.garberex.appcompat.edittext.COUICardMultiInputView):
// a COUIInputView whose edit text wraps onto several lines.
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class COUICardMultiInputView extends COUIInputView {
    public COUICardMultiInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(getEditText().getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
}
