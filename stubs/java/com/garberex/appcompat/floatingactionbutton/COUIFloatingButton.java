// Stand-in for the COUI floating action button (com.garberex.appcompat.floatingactionbutton.COUIFloatingButton):
// an image button that reports its clicks to the floating button click listener.
package com.garberex.appcompat.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class COUIFloatingButton extends AppCompatImageButton {
    public interface OnFloatingButtonClickListener {
        void onClick();
    }

    public COUIFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatingButtonClickListener(OnFloatingButtonClickListener listener) {
        setOnClickListener(listener == null ? null : v -> listener.onClick());
    }
}
