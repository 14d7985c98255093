// Stand-in for the COUI display helper (com.garberex.appcompat.utils.COUIDisplayUtil): the window type
// is the width size class of the current configuration, 0 compact (<600dp), 1 medium (<840dp),
// 2 expanded.
package com.garberex.appcompat.utils;

import android.content.Context;

public class COUIDisplayUtil {
    public static int getWindowType(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        return widthDp < 600 ? 0 : (widthDp < 840 ? 1 : 2);
    }
}
