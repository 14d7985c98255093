// Stand-in for the COUI scroll view (com.garberex.appcompat.scrollview.COUIScrollView): a ScrollView.
package com.garberex.appcompat.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class COUIScrollView extends ScrollView {
    public COUIScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
