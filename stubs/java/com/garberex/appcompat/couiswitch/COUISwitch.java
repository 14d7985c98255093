// Stand-in for the COUI switch (com.garberex.appcompat.couiswitch.COUISwitch): a SwitchCompat.
package com.garberex.appcompat.couiswitch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class COUISwitch extends SwitchCompat {
    public COUISwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
