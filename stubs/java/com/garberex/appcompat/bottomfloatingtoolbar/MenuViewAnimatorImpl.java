// Stand-in for the UI library's floating toolbar menu animator (com.garberex.appcompat.bottomfloatingtoolbar.MenuViewAnimatorImpl):
// the menu's real bounds (where it is to be) and its drawing bounds, which follow the real bounds at
// once or over a short animation; attaching the menu slides it up from below the toolbar's bottom
// and fades it in, detaching slides it out, and the item animator's waiting attach step runs when
// the menu is in place.
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.View;

public class MenuViewAnimatorImpl {
    private static final long DURATION = 300;
    private final FloatingToolbarMenuView mHost;
    private final RectF mRealBounds = new RectF();
    private final RectF mDrawingBounds = new RectF();
    private final RectF mFromBounds = new RectF();
    private final ValueAnimator mBoundsAnimator = ValueAnimator.ofFloat(0f, 1f);
    private boolean mAttached = true;

    public MenuViewAnimatorImpl(FloatingToolbarMenuView host) {
        mHost = host;
        mBoundsAnimator.setDuration(DURATION);
        mBoundsAnimator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            mDrawingBounds.set(mFromBounds.left + (mRealBounds.left - mFromBounds.left) * f,
                    mFromBounds.top + (mRealBounds.top - mFromBounds.top) * f,
                    mFromBounds.right + (mRealBounds.right - mFromBounds.right) * f,
                    mFromBounds.bottom + (mRealBounds.bottom - mFromBounds.bottom) * f);
            mHost.invalidate();
        });
    }

    /** True while the menu's bounds are not moving (no bounds animation runs). */
    public boolean getNotHorizontalAnim() {
        return !mBoundsAnimator.isRunning();
    }

    public RectF getRealBounds() {
        return mRealBounds;
    }

    public RectF getDrawingBounds() {
        return mDrawingBounds;
    }

    public void updateRealBounds(int left, int top, int right, int bottom, boolean animate) {
        mRealBounds.set(left, top, right, bottom);
        mBoundsAnimator.cancel();
        if (animate && mHost.isAttachedToWindow()) {
            mFromBounds.set(mDrawingBounds);
            mBoundsAnimator.start();
        } else {
            mDrawingBounds.set(mRealBounds);
            mHost.invalidate();
        }
    }

    public void updateAttachState(boolean attached, boolean animate) {
        if (attached == mAttached) return;
        mAttached = attached;
        float translationY = attached ? 0f : hiddenOffset();
        float alpha = attached ? 1f : 0f;
        mHost.animate().cancel();
        if (animate && mHost.isAttachedToWindow()) {
            mHost.animate().translationY(translationY).alpha(alpha).setDuration(DURATION)
                    .withEndAction(this::onAttachStateReached).start();
        } else {
            mHost.setTranslationY(translationY);
            mHost.setAlpha(alpha);
            onAttachStateReached();
        }
    }

    public void unbindController() {
        cancelMenuAnim();
    }

    /** Stops the menu's animations where they are going: the bounds at the real bounds, the menu in or out. */
    public void cancelMenuAnim() {
        mBoundsAnimator.cancel();
        mDrawingBounds.set(mRealBounds);
        mHost.animate().cancel();
        mHost.setTranslationY(mAttached ? 0f : hiddenOffset());
        mHost.setAlpha(mAttached ? 1f : 0f);
    }

    // From the menu's place down to below the bottom of the toolbar that holds it.
    private float hiddenOffset() {
        int bottom = mHost.getParent() instanceof View ? ((View) mHost.getParent()).getHeight() : mHost.getBottom();
        return Math.max(mHost.getHeight(), bottom - mHost.getTop());
    }

    private void onAttachStateReached() {
        if (mAttached && mHost.itemAnimator != null) {
            mHost.itemAnimator.executeAttachAnimRunnable();
        }
    }
}
