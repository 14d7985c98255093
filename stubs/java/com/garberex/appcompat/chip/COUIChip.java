// Stand-in for the COUI chip (com.garberex.appcompat.chip.COUIChip): a checkable text chip, built on a
// check box without its box, so a click toggles isChecked before the click listener runs.
package com.garberex.appcompat.chip;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class COUIChip extends AppCompatCheckBox {
    public COUIChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
    }
}
