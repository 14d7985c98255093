/*
 * Wraps one of two platform resolver dialog pagers inside a RelativeLayout and forwards paging
 * calls to it. The two-argument constructor picks the newer or older pager from a version check,
 * creates it and adds it as a child that fills this layout. Every other method repeats the same
 * check to reach the field that was filled. Adapters and page listeners from this package are
 * unwrapped or wrapped into the matching platform type on the way through.
 */
package com.heytap.addon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.color.widget.ColorResolverDialogViewPager;
import com.color.widget.ColorResolverPagerAdapter;
import com.heytap.addon.utils.VersionUtils;

public class OplusResolverDialogViewPager extends RelativeLayout {
    private static final String TAG = "OplusResolverDialogView";
    /**
     * Set only by the two-argument constructor on the newer branch; it stays null otherwise, and
     * the older-branch field below is filled instead.
     */
    private com.oplus.widget.OplusResolverDialogViewPager mOplusResolverDialogViewPagerR;
    private ColorResolverDialogViewPager mColorResolverDialogViewPagerQ;

    /**
     * Creates no inner pager, so the delegating methods below need an instance built with the
     * two-argument constructor.
     */
    public OplusResolverDialogViewPager(Context context) {
        super(context);
    }

    public OplusResolverDialogViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "OplusResolverDialogViewPagerLocal: ");
        // -1 for both dimensions is MATCH_PARENT, so the inner pager fills this layout.
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        if (VersionUtils.greaterOrEqualsToR()) {
            // The inner pager gets null attributes, so XML attributes set on this wrapper are not
            // passed on to it.
            mOplusResolverDialogViewPagerR = new com.oplus.widget.OplusResolverDialogViewPager(context, null);
            addView(mOplusResolverDialogViewPagerR, layoutParams);
            return;
        }
        mColorResolverDialogViewPagerQ = new ColorResolverDialogViewPager(context, null);
        addView(mColorResolverDialogViewPagerQ, layoutParams);
    }

    /**
     * Indexes the inner pager's children, not this layout's own children.
     */
    public View getInnerChildAt(int index) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverDialogViewPagerR.getChildAt(index);
        }
        return mColorResolverDialogViewPagerQ.getChildAt(index);
    }

    public int getInnerChildCount() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverDialogViewPagerR.getChildCount();
        }
        return mColorResolverDialogViewPagerQ.getChildCount();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean performInnerHapticFeedback(int feedbackConstant) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverDialogViewPagerR.performHapticFeedback(feedbackConstant);
        }
        return mColorResolverDialogViewPagerQ.performHapticFeedback(feedbackConstant);
    }

    public void setAdapter(OplusResolverPagerAdapter adapter) {
        if (VersionUtils.greaterOrEqualsToR()) {
            // The cast matches because getResolverPagerAdapter picks its adapter with the same
            // version check; the adapter argument must not be null.
            mOplusResolverDialogViewPagerR.setAdapter((com.oplus.widget.OplusResolverPagerAdapter) adapter.getResolverPagerAdapter());
        } else {
            mColorResolverDialogViewPagerQ.setAdapter((ColorResolverPagerAdapter) adapter.getResolverPagerAdapter());
        }
    }

    public void setCurrentItem(int item) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverDialogViewPagerR.setCurrentItem(item);
        } else {
            mColorResolverDialogViewPagerQ.setCurrentItem(item);
        }
    }

    public void setDisableTouchEvent(boolean disable) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverDialogViewPagerR.setDisableTouchEvent(disable);
        } else {
            mColorResolverDialogViewPagerQ.setDisableTouchEvent(disable);
        }
    }

    public void setOnPageChangeListener(OplusViewPager.OnPageChangeListener listener) {
        if (VersionUtils.greaterOrEqualsToR()) {
            // The caller's listener is wrapped in a version-specific adapter so the platform pager
            // can call it.
            mOplusResolverDialogViewPagerR
                    .setOnPageChangeListener(new OplusViewPager.OnPageChangeListener.OnPageChangeListenerR(listener));
        } else {
            mColorResolverDialogViewPagerQ
                    .setOnPageChangeListener(new OplusViewPager.OnPageChangeListener.OnPageChangeListenerQ(listener));
        }
    }
}
