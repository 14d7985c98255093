// Stand-in for the COUI linear layout (com.garberex.appcompat.view.COUILinearLayout): a LinearLayout.
package com.garberex.appcompat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUILinearLayout extends LinearLayout {
    public COUILinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
