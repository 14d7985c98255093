// Stand-in for the COUI footer preference (com.garberex.appcompat.preference.COUIPagerFooterPreference):
// a non-selectable Preference that shows its summary as the page's footer text.
package com.garberex.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class COUIPagerFooterPreference extends Preference {
    public COUIPagerFooterPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
    }
}
