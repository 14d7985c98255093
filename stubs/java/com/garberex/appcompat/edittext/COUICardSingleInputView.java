// Stand-in for the COUI card input view (com.garberex.appcompat.edittext.COUICardSingleInputView): a
// COUIInputView.
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;

public class COUICardSingleInputView extends COUIInputView {
    public COUICardSingleInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
