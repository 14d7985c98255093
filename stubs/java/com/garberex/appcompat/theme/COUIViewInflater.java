// Part of the COUI stand-ins: the view inflater the COUI themes name (viewInflaterClass), so that
// <Button> in layouts, alert dialogs included, becomes a COUIButton as the library's themes do.
package com.garberex.appcompat.theme;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatViewInflater;
import androidx.appcompat.widget.AppCompatButton;

import com.garberex.appcompat.button.COUIButton;

public class COUIViewInflater extends AppCompatViewInflater {
    @Override
    protected AppCompatButton createButton(Context context, AttributeSet attrs) {
        return new COUIButton(context, attrs);
    }
}
