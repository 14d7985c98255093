// Stand-in for the COUI dialog scroll container (com.garberex.appcompat.dialog.widget.COUIMaxHeightNestedScrollView):
// a NestedScrollView (the app only checks for it and asks it not to intercept touches).
package com.garberex.appcompat.dialog.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class COUIMaxHeightNestedScrollView extends NestedScrollView {
    public COUIMaxHeightNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
