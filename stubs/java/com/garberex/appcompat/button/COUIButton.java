// Stand-in for the COUI button (com.garberex.appcompat.button.COUIButton): an AppCompatButton whose
// fill and stroke colours can be set; either one turns its background into a rounded (pill) shape
// with that fill and stroke, and a filled button draws its text in white.
package com.garberex.appcompat.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class COUIButton extends AppCompatButton {
    private GradientDrawable shape;

    public COUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableColor(int color) {
        shape().setColor(color);
        setTextColor(Color.WHITE);
    }

    public void setStrokeColor(int color) {
        shape().setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), color);
    }

    private GradientDrawable shape() {
        if (shape == null) {
            shape = new GradientDrawable();
            shape.setCornerRadius(getResources().getDisplayMetrics().density * 1000);
            shape.setColor(Color.TRANSPARENT);
            setBackground(shape);
        }
        return shape;
    }
}
