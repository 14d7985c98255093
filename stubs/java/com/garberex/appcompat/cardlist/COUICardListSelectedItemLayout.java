// Stand-in for the COUI card list row (com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout):
// a LinearLayout whose card background COUICardListHelper sets.
package com.garberex.appcompat.cardlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUICardListSelectedItemLayout extends LinearLayout {
    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
