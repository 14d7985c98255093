// Stand-in for the COUI theme overlay manager (com.garberex.appcompat.theme.COUIThemeOverlay): the
// library overlays the user's chosen theme colours; here it fills the COUI attributes (colours,
// dialog theme, view inflater) into a theme that lacks them, leaving attributes the theme already sets.
package com.garberex.appcompat.theme;

import android.content.Context;

public class COUIThemeOverlay {
    private static final COUIThemeOverlay INSTANCE = new COUIThemeOverlay();

    public static COUIThemeOverlay getInstance() {
        return INSTANCE;
    }

    public void applyThemeOverlays(Context context) {
        context.getTheme().applyStyle(com.support.appcompat.R.style.COUIThemeOverlay_Default, false);
    }
}
