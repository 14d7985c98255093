/*
 * Animates a menu's items from an old item list to a new one in two phases: a short linear gap
 * animation that changes the spacing, then a spring that drives a progress value from 0 to 10000
 * while added items grow in and removed items shrink out. setItemList tags each view as added,
 * kept or removed in one ordered list, and a later width change of the host starts the gap phase
 * through onMenuViewWidthChanged. When the gap's outward leg ends, the spring starts and the gap
 * animates back; a new list that arrives mid-animation reverses the spring instead of restarting
 * it. updateAllAnimatingViews turns the current progress and gap scale into each item's scale,
 * alpha and x position. An animation counter on a COUIBottomFloatingToolbar parent is incremented
 * when a spring or gap leg starts and decremented in that animation's end callback.
 */
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;

import androidx.dynamicanimation.animation.FloatPropertyCompat;

import com.garberex.appcompat.animation.dynamicanimation.COUISpringAnimation;
import com.garberex.appcompat.animation.dynamicanimation.COUISpringForce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemViewAnimatorImpl {

    private static final String TAG = "ItemViewAnimatorImpl";
    /**
     * Spring tuning for the progress transition, applied in the constructor.
     */
    private static final float DEFAULT_SPRING_RESPONSE = 0.5f;
    private static final float DEFAULT_SPRING_BOUNCE = 0.4f;
    /**
     * Duration in milliseconds of each gap leg, so the outward and return legs together take twice
     * this.
     */
    private static final long DEFAULT_PENDING_ANIMATION_DURATION = 200;
    /**
     * Full span of the progress value; progress divided by this gives the transition fraction, and
     * gap values are divided by it too, so the gap maximum of 7500 becomes a scale of 0.75.
     */
    private static final float DEFAULT_ANIMATION_RANGE = 10000f;
    private static final float GAP_MAXIMUM_EXTRA_SCALE_RANGE = 7500f;
    /**
     * Factor that makes the spacing from a negative transform five times larger.
     */
    private static final float GAP_ANIMATION_MULTIPLIER = 5f;

    /**
     * Phases: IDLE with nothing animating, PENDING while the gap's outward leg runs, RUNNING once
     * that leg has ended.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_PENDING = 1;
    static final int STATE_RUNNING = 2;

    /**
     * Spring-driven value, nominally 0 to DEFAULT_ANIMATION_RANGE; mTargetProgress is where the
     * spring was last sent and is what a cancel snaps to.
     */
    private float mProgress;
    private float mTargetProgress;
    /**
     * Runs twice per change, 0 to 7500 for the outward leg and then 7500 back to 0; each value
     * reaches setGapScale.
     */
    private final ValueAnimator mGapScaleAnimator = ValueAnimator.ofFloat(0, GAP_MAXIMUM_EXTRA_SCALE_RANGE);
    private FloatingToolbarMenuView mHost;
    private COUISpringAnimation mTransitionAnimation;
    /**
     * Latest list passed to setItemList, replaced as well when a new list is absorbed
     * mid-animation.
     */
    private final ArrayList<View> mFinalItemList = new ArrayList<>();

    /**
     * Ordered list laid out by updateAllAnimatingViews: new items, removed items inserted after
     * the kept item that preceded them, and the more item last.
     */
    private ArrayList<View> mAnimatingViews = new ArrayList<>();
    /**
     * One-shot runnables, each set to null once it has run.
     */
    private Runnable mLayoutAnimation = null;
    private Runnable mAttachAnimation = null;

    private int mState = STATE_IDLE;

    /**
     * True while the spring is heading back to 0 after a rollback; flipped by every change that
     * rollbackCheck absorbs, and it decides which tagged views are removed at the end.
     */
    private boolean mIsReverseRunning = false;
    /**
     * Armed by setItemList and consumed by onMenuViewWidthChanged to start the gap phase.
     */
    private boolean mAnimateChanged = false;
    /* mAnimatingState will be: -1,0,1,1,0,0,-1. 0为共用且不需要移动的元素，1为被加到队列中的元素，-1为被移出队列的元素*/
    private HashMap<View, Integer> mAnimatingState = new HashMap<>();
    /**
     * Host child count captured at setItemList, used to keep the gap change centred on the idle
     * layout.
     */
    private int mItemCountIdle = 0;
    /**
     * Normalised gap scale from 0 to 0.75; mIsGapEnlarging decides whether it widens (positive) or
     * narrows (negative) the spacing.
     */
    private float mGapScale = 0;
    private boolean mIsGapEnlarging = false;
    /**
     * The clear runs after the layout loop of the next updateAllAnimatingViews pass, which still
     * positions the views once more.
     */
    private boolean mClearAnimatingViews = false;
    // 将要消失，将要出现的元素
    private View mDisappearingFirstItem = null, mAppearingFirstItem = null;
    /**
     * Boundary items whose outer gap fades during the transition; a pair is nulled when the same
     * view is first, or last, in both lists.
     */
    private View mDisappearingLastItem = null, mAppearingLastItem = null;

    /**
     * Wires the spring to mProgress through a property and attaches the end listeners; no
     * animation starts here.
     */
    public ItemViewAnimatorImpl(FloatingToolbarMenuView host) {
        mHost = host;
        // The object argument is ignored; the property reads and writes this instance's mProgress.
        FloatPropertyCompat<ItemViewAnimatorImpl> progressProperty = new FloatPropertyCompat<ItemViewAnimatorImpl>("progress") {
            @Override
            public float getValue(ItemViewAnimatorImpl object) {
                return mProgress;
            }

            @Override
            public void setValue(ItemViewAnimatorImpl rect, float value) {
                setProgress(value);
            }
        };
        COUISpringForce springForce = new COUISpringForce();
        springForce.setResponse(DEFAULT_SPRING_RESPONSE);
        springForce.setBounce(DEFAULT_SPRING_BOUNCE);
        mTransitionAnimation = new COUISpringAnimation(this, progressProperty);
        mTransitionAnimation.setSpring(springForce);
        // On each spring end, settle the items for the value reached and release the counter slot
        // taken when the spring started.
        mTransitionAnimation.addEndListener(
                (animation, canceled, value, velocity) -> {
                    handleEnd(value);
                    setAnimDecrement(true, "TransitionAnimation");
                });
        mGapScaleAnimator.setInterpolator(new LinearInterpolator());
        mGapScaleAnimator.setDuration(DEFAULT_PENDING_ANIMATION_DURATION);
        mGapScaleAnimator.addUpdateListener(
                animation -> setGapScale((float) animation.getAnimatedValue()));
        mGapScaleAnimator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 7500 / 10000 = 0.75, so this branch runs when the outward leg ends; a cancel
                // sets mGapScale to 0 first, which routes the end callback to the return-leg
                // branch instead.
                if(mGapScale == 0.75f){
                    if (mState == STATE_PENDING) {
                        mState = STATE_RUNNING;
                        final ViewParent parent = mHost.getParent();
                        if (parent instanceof COUIBottomFloatingToolbar) {
                            ((COUIBottomFloatingToolbar) parent).getAnimationCounter().markRunningState();
                        }
                    }
                    // When the host marks the order as unchanged, no spring starts and only the
                    // gap returns.
                    if (!mHost.unchangedOrder) {
                        onPendingAnimationFinished();
                    }
                    // Starts the return leg, which takes its own counter slot.
                    gapScaleAnimBack();

                } else if (mGapScale == 0) {
                    // Return leg done: if the spring has already stopped, the change is complete,
                    // so the list is marked for clearing and the state goes to IDLE; otherwise the
                    // spring's end does this.
                    mHost.unchangedOrder = false;
                    if(!mTransitionAnimation.isRunning()){
                        mClearAnimatingViews = true;
                        mState = STATE_IDLE;
                    }
                }
                // Applies the animator's current value after the branches above, then releases the
                // slot this leg held.
                setGapScale((float) mGapScaleAnimator.getAnimatedValue());
                setAnimDecrement(false, "GapScaleAnimator");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Forces the end callback that follows a cancel into its return-leg branch.
                mGapScale = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @SuppressLint("CheckResult")
    public void setItemList(ArrayList<View> viewList) {
        // A list that arrives while views are still animating redirects the running animation
        // instead of starting over.
        if (rollbackCheck(viewList)) {
            return;
        }
        setItemData(viewList);
        // 移动过程：添加（state = 1）->共同元素,保持不变（state = 0）->移除（state = -1）
        for (int i = 0; i < viewList.size(); i++) {
            View child = viewList.get(i);
            // New items keep their new order; the kept ones are retagged 0 below.
            addAnimatingView(i, child, 1);
        }
        LinkedList<Map.Entry<View, View>> removingViews = new LinkedList<>();
        View lastProcessedView = null;
        for (int i = 0; i < mHost.currentViews.size(); i++) {
            View child = mHost.currentViews.get(i);
            if (!viewList.contains(child)) {
                // 存储移除的元素和他的上一个元素
                View previousView = lastProcessedView;
                Map.Entry<View, View> entry = new Map.Entry<View, View>() {
                    final View key = child;
                    final View value = previousView;

                    @Override
                    public View getKey() {
                        return key;
                    }

                    @Override
                    public View getValue() {
                        return value;
                    }

                    @Override
                    public View setValue(View object) {
                        throw new UnsupportedOperationException("This entry is immutable");
                    }
                };
                removingViews.addLast(entry);
            } else {
                // Kept view: it is already in the list from the loop above, so only its tag
                // changes and the -1 index is never used for insertion.
                addAnimatingView(-1, child, 0);
                // Becomes the anchor for any removed views that follow it.
                lastProcessedView = child;
            }
        }
        // Each removed view goes right after its anchor; walking backwards keeps several removals
        // behind one anchor in their old order. Example: old [A,X,Y], new [A,B]: Y goes in at 1
        // giving [A,Y,B], then X at 1 giving [A,X,Y,B]. A removed view with no kept view before it
        // has a null anchor, indexOf returns -1, and it lands at index 0.
        for (int i = removingViews.size() - 1; i >= 0; i--) {
            Map.Entry<View, View> entry = removingViews.get(i);
            addAnimatingView(mAnimatingViews.indexOf(entry.getValue()) + 1, entry.getKey(), -1);
        }
        // The more item, when present, is moved to the end so it is laid out last.
        if (mAnimatingViews.remove(mHost.moreItemView)) {
            mAnimatingViews.add(mHost.moreItemView);
        }
        // Added items start at scale 0 and grow with progress.
        for (Map.Entry<View, Integer> entry : mAnimatingState.entrySet()) {
            if (entry.getValue() == 1) {
                entry.getKey().setScaleX(0);
                entry.getKey().setScaleY(0);
            }
        }
        // The gap phase is armed only for an attached host with something to animate.
        if (mHost.isAttachedToWindow() && !mAnimatingViews.isEmpty()) {
            mAnimateChanged = true;
        }
    }

    /**
     * Resets progress and captures the layout baseline; it must run before the tagging loops
     * because it clears the animating list.
     */
    private void setItemData(ArrayList<View> itemList){
        mProgress = 0;
        mItemCountIdle = mHost.getChildCount();
        // 更新 mFinalItemList
        mFinalItemList.clear();
        mFinalItemList.addAll(itemList);
        // 清除 mAnimatingViews 和 mAnimatingState
        clearAnimatingViews();
        if(mHost.currentViews.isEmpty()){
            mDisappearingFirstItem = null;
            mDisappearingLastItem = null;
        }else{
            mDisappearingFirstItem = mHost.currentViews.get(0);
            mDisappearingLastItem = mHost.currentViews.get(mHost.currentViews.size() - 1);
        }
        if(!itemList.isEmpty()){
            mAppearingFirstItem = itemList.get(0);
            mAppearingLastItem = itemList.get(itemList.size() - 1);
        }
        // Where both lists share a first or last view, that edge needs no gap fade, so both views
        // of the pair are dropped.
        if (mDisappearingFirstItem == mAppearingFirstItem) {
            mDisappearingFirstItem = null;
            mAppearingFirstItem = null;
        }
        if (mDisappearingLastItem == mAppearingLastItem){
            mDisappearingLastItem = null;
            mAppearingLastItem = null;
        }
    }

    /**
     * Sends the spring back the way it came: toward 0 when it was heading forward, toward the full
     * range when already reversed. A counter slot is taken only if the spring had stopped, since a
     * running spring already holds one.
     */
    public void animationRollBack(){
        if (!mTransitionAnimation.isRunning()) {
            setAnimIncrement(true, "TransitionAnimation from animationRollBack");
        }
        if (mIsReverseRunning) {
            mTargetProgress = DEFAULT_ANIMATION_RANGE;
            mTransitionAnimation.animateToFinalPosition(DEFAULT_ANIMATION_RANGE);
        } else {
            mTargetProgress = 0;
            mTransitionAnimation.animateToFinalPosition(0);
        }
    }

    /**
     * Returns true when the new list was absorbed into the running animation and false when the
     * caller should set up a fresh one; in IDLE, or with no animating views, nothing is changed.
     */
    private boolean rollbackCheck(ArrayList<View> viewList){
        if(!mAnimatingViews.isEmpty()){
            // 分为两种情况 一种是在运动中，另一种是在Gap放大缩小中
            // 如果是在运动中 则回退状态
            if(mState == STATE_RUNNING){
                // The spring is in flight, so it is reversed and the requested list recorded.
                animationRollBack();
                mFinalItemList.clear();
                mFinalItemList.addAll(viewList);
                mHost.currentViews.clear();
                mHost.currentViews.addAll(mHost.visibleViews);
            }
            // 如果是在gap放大缩小中 更新目标元素
            else if(mState == STATE_PENDING){
                // 更新 mFinalItemList
                mFinalItemList.clear();
                mFinalItemList.addAll(viewList);
                // gap跟随生成
                mDisappearingFirstItem = mHost.getChildAt(0);
                mDisappearingLastItem = mHost.getChildAt(mHost.getChildCount() - 1);
                if(!viewList.isEmpty()){
                    mAppearingFirstItem = viewList.get(0);
                    mAppearingLastItem = viewList.get(viewList.size() - 1);
                }
                if (mDisappearingFirstItem == mAppearingFirstItem) {
                    mDisappearingFirstItem = null;
                    mAppearingFirstItem = null;
                }
                if (mDisappearingLastItem == mAppearingLastItem){
                    mDisappearingLastItem = null;
                    mAppearingLastItem = null;
                }
            }
            else {
                return false;
            }
            // Each absorbed change flips direction: two quick changes in RUNNING send progress to
            // 0 and then back to 10000.
            mIsReverseRunning = !mIsReverseRunning;
            return true;
        }
        return false;
    }

    private void clearAnimatingViews(){
        mAnimatingState.clear();
        mAnimatingViews.clear();
        mClearAnimatingViews = false;
    }

    /**
     * Gap phase for a growing menu: with mIsGapEnlarging false the extra scale is negative, so the
     * spacing narrows to a quarter at the peak.
     */
    private void executeIncreasingPendingAnimation() {
        mState = STATE_PENDING;
        mIsReverseRunning = false;
        mIsGapEnlarging = false;
        mGapScaleAnimator.setFloatValues(0, GAP_MAXIMUM_EXTRA_SCALE_RANGE);
        mGapScaleAnimator.start();
    }

    /**
     * Gap phase for a shrinking menu: the extra scale is positive, so the spacing widens up to
     * 1.75 times.
     */
    private void executeDecreasingPendingAnimation() {
        mState = STATE_PENDING;
        mIsReverseRunning = false;
        mIsGapEnlarging = true;
        mGapScaleAnimator.setFloatValues(0, GAP_MAXIMUM_EXTRA_SCALE_RANGE);
        mGapScaleAnimator.start();
    }

    @SuppressLint("RestrictedApi")
    private void onPendingAnimationFinished() {
        mProgress = 0;
        mIsReverseRunning = false;
        if (!mTransitionAnimation.isRunning()) {
            setAnimIncrement(true, "TransitionAnimation from onPendingAnimationFinished");
        }
        mTargetProgress = DEFAULT_ANIMATION_RANGE;
        mTransitionAnimation.setStartValue(mProgress);
        mTransitionAnimation.animateToFinalPosition(DEFAULT_ANIMATION_RANGE);

        mHost.currentViews.clear();
        mHost.currentViews.addAll(mHost.visibleViews);
    }

    @SuppressLint("RestrictedApi")
    private void onRollBackAnimationFinished() {
        mState = STATE_IDLE;
        for (Map.Entry<View, Integer> entry : mAnimatingState.entrySet()) {
            if (entry.getValue() == 1 && mIsReverseRunning ||
                    entry.getValue() == -1 && !mIsReverseRunning) {
                mHost.removeTransitioningView(entry.getKey());
            }
        }
        if (mHost.getRight() != mHost.menuAnimator.getRealBounds().right) {
            mHost.setRight((int) mHost.menuAnimator.getRealBounds().right);
        }
        mHost.lastVisibleViews.clear();
        mHost.lastVisibleViews.addAll(mHost.currentViews);

    }

    @SuppressLint("RestrictedApi")
    private void onRunningAnimationFinished() {
        mState = STATE_IDLE;
        for (Map.Entry<View, Integer> entry : mAnimatingState.entrySet()) {
            if (entry.getValue() == 1 && mIsReverseRunning ||
                    entry.getValue() == -1 && !mIsReverseRunning) {
                mHost.removeTransitioningView(entry.getKey());
            }
        }
        if (mHost.getRight() != mHost.menuAnimator.getRealBounds().right) {
            mHost.setRight((int) mHost.menuAnimator.getRealBounds().right);
        }
        mHost.lastVisibleViews.clear();
        mHost.lastVisibleViews.addAll(mHost.currentViews);
    }

    private void gapScaleAnimBack(){
        setAnimIncrement(false, "GapScaleAnimator from gapScaleAnimBack");
        mGapScaleAnimator.setFloatValues(GAP_MAXIMUM_EXTRA_SCALE_RANGE, 0);
        mGapScaleAnimator.start();
    }

    /**
     * Example: 3750 becomes 0.375.
     */
    private void setGapScale(float scale) {
        // 归一化 将mGapScale的范围限制在0-1
        mGapScale = scale / DEFAULT_ANIMATION_RANGE;
        // 更新元素
        mHost.invalidate();
        invalidateParent();
    }

    /**
     * Each spring update invalidates the host and its parent so they redraw with the new progress.
     */
    private void setProgress(float progress) {
        mProgress = progress;
        mHost.invalidate();
        invalidateParent();
    }

    private void invalidateParent() {
        if (mHost.getParent() instanceof View) {
            ((View) mHost.getParent()).invalidate();
        }
    }

    /**
     * In RUNNING, kept views show at full size while added or removed views scale and fade with
     * the fraction: at 0.3 an added view gets 0.3 and a removed one 0.7. The returned transform
     * can fall below 0 when the fraction passes 1, although the scale stops at 0; outside RUNNING
     * the passed-in transform is returned unchanged.
     */
    private float handleItemState(View child, float transform, float fraction) {
        if (mState == STATE_RUNNING) {
            Integer state = mAnimatingState.get(child);
            // 如果是共有元素直接设置缩放为1
            if (state != null && state == 0) {
                child.setScaleX(1);
                child.setScaleY(1);
                child.setAlpha(1);
            } else if (state != null) {
                transform = state == 1 ? fraction : 1 - fraction;
                float scale = Math.max(0, transform);
                child.setScaleX(scale);
                child.setScaleY(scale);
                child.setAlpha(scale);
            }

        }
        return transform;
    }

    /**
     * Counter calls reach the parent only when it is a COUIBottomFloatingToolbar and are skipped
     * otherwise.
     */
    private void setAnimDecrement(boolean isJumpingVariable, String info) {
        final ViewParent parent = mHost.getParent();
        if (parent instanceof COUIBottomFloatingToolbar) {
            ((COUIBottomFloatingToolbar) parent).getAnimationCounter().decrementAnimation(isJumpingVariable, info);
        }
    }

    private void setAnimIncrement(boolean isJumpingVariable, String info) {
        final ViewParent parent = mHost.getParent();
        if (parent instanceof COUIBottomFloatingToolbar) {
            ((COUIBottomFloatingToolbar) parent).getAnimationCounter().incrementAnimation(isJumpingVariable, info);
        }
    }

    /**
     * A view is inserted only if absent, so a repeat call just updates its tag; for a new view,
     * pos must lie within 0 to size.
     */
    private void addAnimatingView(int pos, View child, int state) {
        if (!mAnimatingViews.contains(child)) {
            mAnimatingViews.add(pos, child);
        }
        mAnimatingState.put(child, state);
    }

    /**
     * Exactly 0 or 10000 picks a finish path, and any other value only clears the host's layout
     * flags. The list is marked for clearing only when the gap animator has stopped, because its
     * return leg does this itself when it ends.
     */
    private void handleEnd(float value){
        mHost.pendingLayout = false;
        mHost.animatingLayout = false;
        if ((value == DEFAULT_ANIMATION_RANGE || value == 0) &&
                !mGapScaleAnimator.isRunning()) {
            mClearAnimatingViews = true;
        }
        if (value == DEFAULT_ANIMATION_RANGE) {
            onRunningAnimationFinished();
        } else if (value == 0) {
            onRollBackAnimationFinished();
        }
    }

    /**
     * Snaps the scales without moving the views: in RUNNING, views tagged 1 go to 1, kept views go
     * to 1 only if they are in currentViews, and every other tagged view goes to 0.
     */
    private void resetItemScale() {
        int start = mHost.isRtlDirection() ? mAnimatingViews.size() - 1 : 0;
        int step = mHost.isRtlDirection() ? -1 : 1;
        for (int i = start; i >= 0 && i < mAnimatingViews.size(); i += step) {
            View child = mAnimatingViews.get(i);
            child.setPivotX(child.getWidth() / 2f);
            child.setPivotY(child.getHeight() / 2f);
            if (mState == STATE_RUNNING) {
                Integer state = mAnimatingState.get(child);
                if (mHost.currentViews.contains(child) && state != null && state == 0) {
                    child.setScaleX(1);
                    child.setScaleY(1);
                } else if (state != null) {
                    float scale = state == 1 ? 1 : 0;
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
            }
        }
    }

    /**
     * Stops the gap mid-leg and zeroes the gap scale so the spacing returns to normal.
     */
    public void cancelGapScaleAnim() {
        if (mGapScaleAnimator.isRunning()) {
            mGapScaleAnimator.cancel();
            setGapScale(0);
        }
    }

    public void cancelItemAnim() {
        // A cancel during the outward gap leg settles the pending change at its target.
        boolean settlePending = mState == STATE_PENDING && !mHost.unchangedOrder;
        // Cancelling runs the gap's end callback, which goes to IDLE when the spring has stopped;
        // the settle path below then sets RUNNING again.
        cancelGapScaleAnim();
        if (settlePending) {
            // A forward RUNNING state lets resetItemScale and handleEnd treat this as a finished
            // change: added views at full size, removed views taken off the host.
            mState = STATE_RUNNING;
            mIsReverseRunning = false;
            mHost.currentViews.clear();
            mHost.currentViews.addAll(mHost.visibleViews);
        }
        resetItemScale();
        if (settlePending) {
            handleEnd(DEFAULT_ANIMATION_RANGE);
        }
        cancelTransitionAnim();
    }

    /**
     * Jumps the spring to where it was heading and runs the matching finish path, as if it had
     * settled there.
     */
    public void cancelTransitionAnim() {
        if (mTransitionAnimation.isRunning()) {
            mTransitionAnimation.cancel();
            setProgress(mTargetProgress);
            handleEnd(mTargetProgress);
        }
    }

    public void updateAllAnimatingViews() {
        boolean isRtlDirection = mHost.isRtlDirection();
        View appearingFirst = isRtlDirection ? mAppearingLastItem : mAppearingFirstItem;
        View disappearingFirst = isRtlDirection ? mDisappearingLastItem : mDisappearingFirstItem;
        View appearingLast = isRtlDirection ? mAppearingFirstItem : mAppearingLastItem;
        View disappearingLast = isRtlDirection ? mDisappearingFirstItem : mDisappearingLastItem;

        // Example: itemSpacing 20 and mGapScale 0.75 give a spacing budget of 35 per item while
        // enlarging and 5 while narrowing.
        float extraScale = (mIsGapEnlarging ? 1 : -1) * mGapScale;
        float totalWidth = mHost.itemSpacing * (1.0f + extraScale);
        // Shifts the row start by half of the total spacing change across the idle gaps: with 5
        // idle items that is 20 * 0.75 * 4 / 2 = 30 pixels to the left while enlarging.
        float startX =
                mHost.getPaddingLeft() -
                        mHost.itemSpacing * extraScale
                                * (mItemCountIdle - 1) / 2.0f;
        // In RTL the list is walked from its end and the first and last boundary items are swapped
        // above, so placement still runs left to right.
        int start = isRtlDirection ? mAnimatingViews.size() - 1 : 0;
        int step = isRtlDirection ? -1 : 1;
        int end = isRtlDirection ? 0 : mAnimatingViews.size() - 1;
        for (int i = start; i >= 0 && i < mAnimatingViews.size(); i += step) {
            View child = mAnimatingViews.get(i);
            child.setPivotX(child.getWidth() / 2f);
            child.setPivotY(child.getHeight() / 2f);
            float fraction = mProgress / DEFAULT_ANIMATION_RANGE;
            // Outside RUNNING the transform stays 1 and the scales are left as they are.
            float transform = handleItemState(child, 1.0f, fraction);

            // Each side of a view gets half the spacing budget, scaled with the view, so a view at
            // scale 0 adds no gap.
            float previousDistances = child.getScaleX() * totalWidth / 2.0f;
            float nextDistances = child.getScaleX() * totalWidth / 2.0f;
            if (transform < 0) {
                previousDistances = transform * totalWidth * GAP_ANIMATION_MULTIPLIER;
                nextDistances = transform * totalWidth * GAP_ANIMATION_MULTIPLIER;
            }
            // With the clamped fraction, an item appearing at the leading edge keeps its full
            // leading gap at 0 and none at 1, while one that is disappearing does the reverse;
            // trailing edges follow the same rule on the trailing gap.
            float nowFraction = Math.max(0, Math.min(fraction, 1));
            if (child == appearingFirst) {
                nowFraction = 1 - nowFraction;
                previousDistances = previousDistances * nowFraction;
            } else if (child == disappearingFirst) {
                previousDistances = previousDistances * nowFraction;
            } else if (child == appearingLast) {
                nowFraction = 1 - nowFraction;
                nextDistances = nextDistances * nowFraction;
            } else if (child == disappearingLast) {
                nextDistances = nextDistances * nowFraction;
            }
            // 左侧相邻元素的距离
            startX += previousDistances;
            if (i == start) {
                // 第一个元素左侧没有相邻元素，左侧的放大效果要减去
                startX -= previousDistances;
            }
            // 左侧相邻元素缩放后的左移动
            float childX = startX - child.getMeasuredWidth() * (1 - child.getScaleX()) / 2;
            // setX places the unscaled bounds, so with a centred pivot, subtracting half of the
            // shrunk width puts the scaled view's visible left edge at startX: a width of 40 at
            // scale 0.5 puts x 10 pixels left of startX.
            child.setX(childX);
            // 右侧相邻缩放元素的距离
            startX += child.getMeasuredWidth() * child.getScaleX();
            // 右侧相邻元素的移动
            startX += nextDistances;
            // With a negative transform, the last view alone is also shifted by its trailing
            // distance.
            if (i == end && transform < 0) {
                child.setX(childX + nextDistances);
            }
        }
        // 重置所有可执行View
        if (mClearAnimatingViews) {
            // Clearing after the loop means a list marked as finished is still positioned in this
            // pass.
            mAnimatingViews.clear();
            mClearAnimatingViews = false;
        }
    }

    public boolean isRunningAnimation() {
        return (mTransitionAnimation != null && mTransitionAnimation.isRunning()) ||
                (mGapScaleAnimator != null && mGapScaleAnimator.isRunning());
    }

    public int getCurState() {
        return mState;
    }

    /**
     * Returns the live list, so callers see it change and clear.
     */
    public List<View> getAnimatingViews(){
        return mAnimatingViews;
    }

    /**
     * Stopping the gap here also runs its end callback, with the scale forced to 0.
     */
    public void skipAnimation() {
        if (mTransitionAnimation.canSkipToEnd()) {
            mTransitionAnimation.skipToEnd();
        }
        if (mGapScaleAnimator.isRunning()) {
            mGapScaleAnimator.cancel();
        }
    }

    /**
     * Handling depends on the phase: in RUNNING it runs at once; in IDLE, or in PENDING after a
     * reversal, it is stored for executeAttachAnimRunnable; in a forward PENDING phase any stored
     * runnable is dropped and this one is ignored.
     */
    public void setAttachAnimation(Runnable attachAnimation) {
        if (mState == STATE_PENDING) {
            if (mIsReverseRunning) {
                mAttachAnimation = () -> {
                    attachAnimation.run();
                    mAttachAnimation = null;
                };
            } else {
                mHost.removeCallbacks(mAttachAnimation);
                mAttachAnimation = null;
            }
        } else if (mState == STATE_RUNNING) {
            attachAnimation.run();
        } else if (mState == STATE_IDLE) {
            mAttachAnimation = () -> {
                attachAnimation.run();
                mAttachAnimation = null;
            };
        }
    }

    /**
     * Runs a stored attach animation at most once.
     */
    public void executeAttachAnimRunnable() {
        if (mAttachAnimation != null) {
            mAttachAnimation.run();
            mAttachAnimation = null;
        }
    }

    /**
     * Appends the view at the end of the animating list; an overflowing view is tagged 0 if it is
     * already current and 1 otherwise, and a non-overflowing one is tagged -1 to shrink out.
     */
    public void handleOverflowItem(COUIBottomFloatingToolbarItemView child, boolean isOverFlow) {
        int state = isOverFlow ? (mHost.currentViews.contains(child) ? 0 : 1) : -1;
        addAnimatingView(mAnimatingViews.size(), child, state);
    }

    /**
     * 记录mLayoutAnimation
     * */
    public void setLayoutAnimation(Runnable layoutAnimation) {
        mLayoutAnimation = layoutAnimation;
    }

    /**
     * Runs the recorded layout animation once, then forgets it.
     */
    public void executeLayoutAnimRunnable(){
        if(mLayoutAnimation != null){
            mLayoutAnimation.run();
            mLayoutAnimation = null;
        }
    }

    /**
     * Starts the gap phase only from IDLE and only after setItemList armed it; the flag is
     * consumed, so later width changes do nothing until the next list. Equal widths count as
     * growing.
     */
    public void onMenuViewWidthChanged(int oldWidth, int newWidth) {
        if (mState == STATE_IDLE && mAnimateChanged) {
            mAnimateChanged = false;
            final ViewParent parent = mHost.getParent();
            if (parent instanceof COUIBottomFloatingToolbar) {
                ((COUIBottomFloatingToolbar) parent).getAnimationCounter().markPendingState();
            }
            setAnimIncrement(false, "GapScaleAnimator from onMenuViewWidthChanged");
            if (newWidth >= oldWidth) {
                executeIncreasingPendingAnimation();
            } else {
                executeDecreasingPendingAnimation();
            }
        }
    }
}
