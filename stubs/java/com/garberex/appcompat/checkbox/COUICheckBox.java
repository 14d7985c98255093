// Stand-in for the COUI check box (com.garberex.appcompat.checkbox.COUICheckBox): an AppCompatCheckBox
// with the library's three-valued state, 0 unchecked, 1 partly checked, 2 checked; a click toggles
// between 0 and 2.
package com.garberex.appcompat.checkbox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class COUICheckBox extends AppCompatCheckBox {
    private int state;

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        super.setChecked(state == 2);
    }

    @Override
    public void setChecked(boolean checked) {
        state = checked ? 2 : 0;
        super.setChecked(checked);
    }
}
