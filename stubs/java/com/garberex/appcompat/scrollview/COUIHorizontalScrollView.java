// Stand-in for the COUI horizontal scroll view (com.garberex.appcompat.scrollview.COUIHorizontalScrollView):
// a HorizontalScrollView.
package com.garberex.appcompat.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class COUIHorizontalScrollView extends HorizontalScrollView {
    public COUIHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
