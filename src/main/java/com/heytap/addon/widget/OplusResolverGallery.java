/*
 * Hosts one of two platform resolver galleries inside a RelativeLayout and forwards adapter,
 * selection, click and scroll calls to it. The two-argument constructor chooses the gallery from a
 * version check, sets 10 dp spacing and adds it to fill this layout. The remaining methods repeat
 * the check to reach the same field. Scroll listeners are wrapped by nested adapter classes so
 * callbacks report this wrapper instead of the platform gallery.
 */
package com.heytap.addon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ColorResolverGallery;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.heytap.addon.utils.VersionUtils;

public class OplusResolverGallery extends RelativeLayout {
    /**
     * Filled only by the two-argument constructor on the newer branch; it stays null otherwise, as
     * does the older-branch field below when this one is used.
     */
    private android.widget.OplusResolverGallery mOplusResolverGalleryR = null;
    private ColorResolverGallery mColorResolverGalleryQ = null;

    /**
     * Like the one- and four-argument constructors, this one creates no inner gallery, so
     * delegating methods need an instance built with (Context, AttributeSet).
     */
    public OplusResolverGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OplusResolverGallery(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OplusResolverGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverGalleryR = new android.widget.OplusResolverGallery(context, null);
            // Unit 1 is COMPLEX_UNIT_DIP, so 10 dp is scaled by display density, e.g. 10 × 3.0 =
            // 30 px; the cast truncates fractions, so 10 × 2.625 = 26.25 becomes 26.
            mOplusResolverGalleryR.setSpacing((int) TypedValue.applyDimension(1, 10.0f, getResources().getDisplayMetrics()));
            addView(mOplusResolverGalleryR, layoutParams);
            return;
        }
        // The older branch gets the same spacing and full-size layout, so both versions lay out
        // alike.
        mColorResolverGalleryQ = new ColorResolverGallery(context, null);
        mColorResolverGalleryQ.setSpacing((int) TypedValue.applyDimension(1, 10.0f, getResources().getDisplayMetrics()));
        addView(mColorResolverGalleryQ, layoutParams);
    }

    public OplusResolverGallery(Context context) {
        super(context);
    }

    public View getInnerChildAt(int index) {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverGalleryR.getChildAt(index);
        }
        return mColorResolverGalleryQ.getChildAt(index);
    }

    public int getInnerChildCount() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverGalleryR.getChildCount();
        }
        return mColorResolverGalleryQ.getChildCount();
    }

    /**
     * Height, left and right come from the inner gallery, measured in this layout's coordinates
     * since this layout is the gallery's parent.
     */
    public final int getInnerHeight() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverGalleryR.getHeight();
        }
        return mColorResolverGalleryQ.getHeight();
    }

    public final int getInnerLeft() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverGalleryR.getLeft();
        }
        return mColorResolverGalleryQ.getLeft();
    }

    public final int getInnerRight() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return mOplusResolverGalleryR.getRight();
        }
        return mColorResolverGalleryQ.getRight();
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverGalleryR.setAdapter(adapter);
        } else {
            mColorResolverGalleryQ.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverGalleryR.setOnItemClickListener(listener);
        } else {
            mColorResolverGalleryQ.setOnItemClickListener(listener);
        }
    }

    public void setOnScrollListener(OnGalleryScrollListener listener) {
        if (VersionUtils.greaterOrEqualsToR()) {
            // Passing this makes the platform callback report the wrapper, so callers never see
            // the version-specific gallery.
            mOplusResolverGalleryR.setOnScrollListener(new OnGalleryScrollListener.OnGalleryScrollListenerR(listener, this));
        } else {
            mColorResolverGalleryQ.setOnScrollListener(new OnGalleryScrollListener.OnGalleryScrollListenerQ(listener, this));
        }
    }

    public void setSelection(int position) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mOplusResolverGalleryR.setSelection(position);
        } else {
            mColorResolverGalleryQ.setSelection(position);
        }
    }

    /**
     * Caller-facing scroll callback; the two nested classes adapt it to each platform gallery's
     * own listener interface.
     */
    public static interface OnGalleryScrollListener {
        void onScroll(OplusResolverGallery oplusResolverGallery);

        public class OnGalleryScrollListenerQ implements ColorResolverGallery.OnColorGalleryScrollListener {
            OnGalleryScrollListener mOnGalleryScrollListener;
            OplusResolverGallery mOplusResolverGallery;

            public OnGalleryScrollListenerQ(OnGalleryScrollListener onGalleryScrollListener , OplusResolverGallery resolverGallery){
                this.mOnGalleryScrollListener = onGalleryScrollListener;
                this.mOplusResolverGallery = resolverGallery;
            }

            /**
             * Ignores the platform gallery argument and forwards the stored wrapper; a null
             * wrapped listener turns the callback into a no-op.
             */
            public void onScroll(ColorResolverGallery gallery) {
                if (this.mOnGalleryScrollListener == null) {
                    return;
                }
                this.mOnGalleryScrollListener.onScroll(this.mOplusResolverGallery);
            }
        }

        public class OnGalleryScrollListenerR implements android.widget.OplusResolverGallery.OnGalleryScrollListener {
            OnGalleryScrollListener mOnGalleryScrollListener;
            OplusResolverGallery mOplusResolverGallery;

            public OnGalleryScrollListenerR(OnGalleryScrollListener onGalleryScrollListener , OplusResolverGallery resolverGallery){
                this.mOnGalleryScrollListener = onGalleryScrollListener;
                this.mOplusResolverGallery = resolverGallery;
            }

            /**
             * Same forwarding as the older-branch adapter, but for the newer platform listener
             * interface.
             */
            public void onScroll(android.widget.OplusResolverGallery gallery) {
                if (this.mOnGalleryScrollListener == null) {
                    return;
                }
                this.mOnGalleryScrollListener.onScroll(this.mOplusResolverGallery);
            }
        }
    }
}
