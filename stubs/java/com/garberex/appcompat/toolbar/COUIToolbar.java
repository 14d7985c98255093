// Stand-in for the COUI toolbar (com.garberex.appcompat.toolbar.COUIToolbar): an androidx Toolbar that
// can centre its title horizontally and clear its menu.
package com.garberex.appcompat.toolbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class COUIToolbar extends Toolbar {
    private boolean titleCenter;

    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsTitleCenterStyle(boolean center) {
        titleCenter = center;
        requestLayout();
    }

    public void clearMenu() {
        getMenu().clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!titleCenter || TextUtils.isEmpty(getTitle())) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), getTitle())) {
                int left = (getWidth() - child.getWidth()) / 2;
                child.offsetLeftAndRight(left - child.getLeft());
                break;
            }
        }
    }
}
