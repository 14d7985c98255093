// Stand-in for the COUI loading indicator (com.garberex.appcompat.progressbar.COUICompProgressIndicator):
// an indeterminate ProgressBar.
package com.garberex.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class COUICompProgressIndicator extends ProgressBar {
    public COUICompProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
