// Stand-in for the COUI responsive layout helper (com.garberex.appcompat.grid.COUIResponsiveUtils): a
// width under 600dp is a small screen (the compact window size class).
package com.garberex.appcompat.grid;

import android.content.Context;

public class COUIResponsiveUtils {
    public static boolean isSmallScreen(Context context, int widthPx) {
        return widthPx / context.getResources().getDisplayMetrics().density < 600;
    }
}
