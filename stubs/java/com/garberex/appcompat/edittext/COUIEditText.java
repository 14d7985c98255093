// Stand-in for the COUI edit text (com.garberex.appcompat.edittext.COUIEditText): an AppCompatEditText;
// the fast-delete (clear) button is a flag that this stand-in keeps but does not draw.
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class COUIEditText extends AppCompatEditText {
    private boolean fastDeletable;

    public COUIEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** With setHorizontallyScrolling (TextView's), lets Kotlin use the horizontallyScrolling property. */
    public boolean isHorizontallyScrolling() {
        return isHorizontallyScrollable();
    }

    public boolean isFastDeletable() {
        return fastDeletable;
    }

    public void setFastDeletable(boolean fastDeletable) {
        this.fastDeletable = fastDeletable;
    }
}
