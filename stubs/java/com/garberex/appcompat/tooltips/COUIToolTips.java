// Stand-in for the COUI tooltip (com.garberex.appcompat.tooltips.COUIToolTips): a PopupWindow holding a
// text bubble shown at its anchor view.
package com.garberex.appcompat.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class COUIToolTips extends PopupWindow {
    private final TextView content;

    public COUIToolTips(Context context, int style) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        content = new TextView(context);
        content.setTextColor(Color.WHITE);
        int pad = Math.round(12 * density);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(0xE6333333);
        bubble.setCornerRadius(12 * density);
        content.setBackground(bubble);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setDismissOnTouchOutside(boolean dismiss) {
        setOutsideTouchable(dismiss);
        setFocusable(dismiss);
    }

    public void setContent(CharSequence text) {
        content.setText(text);
    }

    /** Shows the bubble under the anchor; PopupWindow moves it above when there is no room below. */
    public void showWithDirection(View anchor, int direction) {
        showAsDropDown(anchor);
    }
}
