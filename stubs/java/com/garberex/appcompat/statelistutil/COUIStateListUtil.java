// Stand-in for the COUI colour state list helper (com.garberex.appcompat.statelistutil.COUIStateListUtil):
// one colour while enabled, another while disabled.
package com.garberex.appcompat.statelistutil;

import android.content.res.ColorStateList;

public class COUIStateListUtil {
    public static ColorStateList createColorStateList(int normalColor, int disabledColor) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{disabledColor, normalColor});
    }
}
