// Stand-in for the COUI app bar with a divider (com.google.android.material.appbar.COUIDividerAppBarLayout,
// shipped by the COUI library in Material's package): an AppBarLayout; the divider is a child view
// of the layout.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

public class COUIDividerAppBarLayout extends AppBarLayout {
    public COUIDividerAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
