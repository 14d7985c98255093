// Stand-in for the UI library's bottom floating toolbar (com.garberex.appcompat.bottomfloatingtoolbar.COUIBottomFloatingToolbar):
// the layout that holds a FloatingToolbarMenuView, places it by its horizontal gravity (centred when
// none is given) and counts the menu's running animations; with its item click callback and the
// helper that draws the menu's outline with smooth corners (com.oplus.graphics.OplusPath).
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.oplus.graphics.OplusPath;

public class COUIBottomFloatingToolbar extends FrameLayout {
    private static final String TAG = "COUIBottomFloatingToolbar";

    /** Told of a tap on an item view of the menu. */
    public interface ItemClickCallback {
        void onItemViewClick(COUIBottomFloatingToolbarItemView itemView);
    }

    /** Builds the menu's outline into its path: type 1 adds smooth-cornered rectangles through the path adapter. */
    public static class OutlinePathHelper {
        public static final int PATH_TYPE_ROUND_RECT = 0;
        public static final int PATH_TYPE_SMOOTH = 1;
        private final PathAdapter mPathAdapter;

        public OutlinePathHelper(Path path) {
            mPathAdapter = new PathAdapter(path);
        }

        public int getPathType() {
            return PATH_TYPE_SMOOTH;
        }

        public PathAdapter getPathAdapter() {
            return mPathAdapter;
        }
    }

    /** Adds smooth-cornered shapes to a path. */
    public static class PathAdapter {
        private static final float SMOOTHNESS = 0.6f;
        private final OplusPath mPath;

        PathAdapter(Path path) {
            mPath = new OplusPath(path);
        }

        public void addSmoothRoundRect(RectF rect, float rx, float ry, Path.Direction dir) {
            mPath.addSmoothRoundRect(rect, rx, ry, SMOOTHNESS, dir);
        }
    }

    /**
     * Counts the menu's running animations (the item spring and the gap animator): pending once a
     * change is about to animate, running once items move, idle again when the last one ends.
     */
    public static class AnimationCounter {
        public static final int STATE_IDLE = 0;
        public static final int STATE_PENDING = 1;
        public static final int STATE_RUNNING = 2;
        private int mCount;
        private int mState = STATE_IDLE;

        public synchronized void markPendingState() {
            mState = STATE_PENDING;
        }

        public synchronized void markRunningState() {
            mState = STATE_RUNNING;
        }

        /** isJumpingVariable: the animation is the item spring rather than the gap animator. */
        public synchronized void incrementAnimation(boolean isJumpingVariable, String info) {
            mCount++;
            Log.d(TAG, "animation start (" + (isJumpingVariable ? "spring" : "gap") + ") " + info + ", running " + mCount);
        }

        public synchronized void decrementAnimation(boolean isJumpingVariable, String info) {
            if (mCount > 0) mCount--;
            if (mCount == 0) mState = STATE_IDLE;
            Log.d(TAG, "animation end (" + (isJumpingVariable ? "spring" : "gap") + ") " + info + ", running " + mCount);
        }
    }

    private final AnimationCounter mAnimationCounter = new AnimationCounter();

    public COUIBottomFloatingToolbar(Context context) {
        this(context, null);
    }

    public COUIBottomFloatingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationCounter getAnimationCounter() {
        return mAnimationCounter;
    }

    public boolean shouldMenuViewAlignLeft(FloatingToolbarMenuView menuView) {
        return horizontalGravity(menuView) == Gravity.LEFT;
    }

    public boolean shouldMenuViewAlignCenter(FloatingToolbarMenuView menuView) {
        return horizontalGravity(menuView) == Gravity.CENTER_HORIZONTAL;
    }

    public boolean shouldMenuViewAlignRight(FloatingToolbarMenuView menuView) {
        return horizontalGravity(menuView) == Gravity.RIGHT;
    }

    // The menu's horizontal gravity in this layout, start/end resolved by the layout direction.
    private int horizontalGravity(FloatingToolbarMenuView menuView) {
        ViewGroup.LayoutParams params = menuView.getLayoutParams();
        int gravity = params instanceof LayoutParams ? ((LayoutParams) params).gravity : -1;
        if (gravity == -1 || (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
