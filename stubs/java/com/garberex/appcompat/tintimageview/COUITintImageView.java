// Stand-in for the COUI tinted image view (com.garberex.appcompat.tintimageview.COUITintImageView): an
// AppCompatImageView (which applies app:tint).
package com.garberex.appcompat.tintimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class COUITintImageView extends AppCompatImageView {
    public COUITintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
