// Stand-in for the COUI page indicator (com.garberex.appcompat.indicator.COUIPageIndicator): a row of
// dots, the current page's dot opaque and the others faded; tapping a dot reports its position.
// It follows a pager through the pager callbacks it is given.
package com.garberex.appcompat.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.garberex.appcompat.contextutil.COUIContextUtil;

public class COUIPageIndicator extends LinearLayout {
    public interface OnDotClickListener {
        void onClick(int position);
    }

    private OnDotClickListener dotClickListener;
    private int selected;

    public COUIPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotsCount(int count) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(6 * density);
        int color = COUIContextUtil.getAttrColor(getContext(), androidx.appcompat.R.attr.colorAccent);
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMarginStart(Math.round(3 * density));
            lp.setMarginEnd(Math.round(3 * density));
            final int position = i;
            view.setOnClickListener(v -> {
                if (dotClickListener != null) dotClickListener.onClick(position);
            });
            addView(view, lp);
        }
        onPageSelected(Math.min(selected, Math.max(count - 1, 0)));
    }

    public void setOnDotClickListener(OnDotClickListener listener) {
        dotClickListener = listener;
    }

    public void onPageSelected(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.3f);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }
}
