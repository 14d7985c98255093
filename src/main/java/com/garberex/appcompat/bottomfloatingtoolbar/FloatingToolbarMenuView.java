/*
 * Shows toolbar item views in one horizontal row, clipped to a rounded outline, with a "more" item
 * standing in for items that do not fit. onMeasure splits allItemViews into visibleViews and
 * overflowViews by available width. onLayout re-adds visibleViews as children, decides from
 * currentViews and lastVisibleViews whether the change animates, and places the views left to
 * right, reversed for RTL. onDraw then derives bounds from the displayed views, may move the view
 * inside a COUIBottomFloatingToolbar parent while animating, and rebuilds the outline. Item
 * changes are queued and take effect only when the applyPending methods run.
 */
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;

import com.garberex.appcompat.contextutil.COUIContextUtil;
import com.support.bottomnavigation.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FloatingToolbarMenuView extends ViewGroup implements FloatingToolbarController{
    public Context context;
    /**
     * Set from outside through setPendingLayout. While true, onLayout recomputes animatingLayout,
     * and applyPendingAdds may reuse views that are still transitioning out.
     */
    public boolean pendingLayout;
    /**
     * Recomputed only while pendingLayout is true; otherwise onLayout keeps the value from an
     * earlier pass.
     */
    public boolean animatingLayout;
    public int itemSpacing;
    /**
     * ANDed into animatingLayout, so false makes every layout change apply at once without item
     * animation.
     */
    public boolean canAnimate;
    /**
     * Snapshot of visibleViews taken at the last non-animated layout. It is compared against the
     * new list while an item animation is running.
     */
    public final ArrayList<View> lastVisibleViews;
    /**
     * Rebuilt on every onMeasure in display order; it can end with moreItemView when something
     * overflowed.
     */
    public final ArrayList<View> visibleViews;
    /**
     * Views committed at the last non-animated layout. getDisplayedViews falls back to this list,
     * and onLayout compares against it to detect a changed order.
     */
    public final ArrayList<View> currentViews;
    public final Path outlinePath;
    public float cornerRadius;
    /**
     * Items that did not fit or came after the more item. They are not measured once overflow
     * starts, and during an animated layout they are kept drawn as transitioning views.
     */
    public final ArrayList<View> overflowViews;
    /**
     * Created once by initMoreItem and measured on every pass so its width can be reserved; it is
     * placed only when an item overflows.
     */
    public COUIBottomFloatingToolbarItemView moreItemView;
    public COUIBottomFloatingToolbar.ItemClickCallback itemClickCallback;
    public final View.OnClickListener itemClickListener;
    public MenuViewAnimatorImpl menuAnimator;
    public ItemViewAnimatorImpl itemAnimator;

    /**
     * Recomputed on each draw by alignMenuToParent from the outer edges of the displayed views,
     * and used as the rectangle of the outline path.
     */
    public final RectF bounds;
    public final Rect tempRect;
    /**
     * True only when an item animation is running and visibleViews matches lastVisibleViews
     * element by element.
     */
    public boolean unchangedOrder;

    public final com.garberex.appcompat.bottomfloatingtoolbar.COUIBottomFloatingToolbar.OutlinePathHelper pathHelper;
    /**
     * Candidate views in display order; setItemViews replaces its contents with those of the list
     * it is given.
     */
    public final ArrayList<View> allItemViews;

    /**
     * Takes the group id of the last item added by addItems and stays -1 before that; addItemAt
     * rejects items from any other group.
     */
    public int groupId = -1;
    public boolean initialState = true;


    // MenuItemList
    public List<COUIBottomFloatingToolbarItem> items = new ArrayList<COUIBottomFloatingToolbarItem>();
    /**
     * Kept parallel to items: the pending add and remove methods insert and delete at matching
     * positions or ids so the two lists stay aligned.
     */
    public ArrayList<View> itemViews = new ArrayList<>();
    public String moreTitle;

    // items ready to add at a position, using map to remove duplicated element
    public Map<COUIBottomFloatingToolbarItem, Integer> pendingAddItems = new LinkedHashMap<>();

    // items ready to remove
    public List<COUIBottomFloatingToolbarItem> pendingRemoveItems = new ArrayList<>();

    // items ready to update
    public List<COUIBottomFloatingToolbarItem> pendingUpdateItems = new ArrayList<>();

    /** Width at the last layout, to detect whether the width changed */
    public int lastMeasuredWidth = 0;

    /**
     * Views passed to startViewTransition, so they keep being drawn after leaving the child list
     * until removeTransitioningView ends the transition.
     */
    public ArrayList<View> transitioningViews = new ArrayList<>();


    public FloatingToolbarMenuView(Context context) {
        this(context, null);
    }

    public FloatingToolbarMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingToolbarMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The other constructors chain into this one. The listener, outline provider, path helper and
     * background are set up before the more item is built.
     */
    public FloatingToolbarMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.lastVisibleViews = new ArrayList<>();
        this.visibleViews = new ArrayList<>();
        this.currentViews = new ArrayList<>();
        this.outlinePath = new Path();
        this.overflowViews = new ArrayList<>();
        this.allItemViews = new ArrayList<>();
        this.bounds = new RectF();
        this.tempRect = new Rect();
        // Clicks from views that are not COUIBottomFloatingToolbarItemView are ignored. The
        // callback field is read at click time, so setting or clearing it later takes effect
        // without rebuilding views.
        this.itemClickListener = (view) -> {
            if (view instanceof COUIBottomFloatingToolbarItemView) {
                COUIBottomFloatingToolbar.ItemClickCallback callback = this.itemClickCallback;
                if (callback != null) {
                    callback.onItemViewClick((COUIBottomFloatingToolbarItemView)view);
                }
            }

        };
        this.menuAnimator = null;
        this.itemAnimator = null;
        this.context = context;
        this.itemSpacing = getResources().getDimensionPixelSize(R.dimen.coui_floating_toolbar_item_view_space);
        // The provider hands out the shared outlinePath, which updateOutline rebuilds on each draw
        // before calling invalidateOutline so the outline is fetched again.
        this.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setPath(FloatingToolbarMenuView.getOutlinePath(FloatingToolbarMenuView.this));
            }
        });
        this.setClipToOutline(true);

        this.pathHelper = new com.garberex.appcompat.bottomfloatingtoolbar.COUIBottomFloatingToolbar.OutlinePathHelper(this.outlinePath);
        this.applyBackgroundColor();

        // ViewGroups skip onDraw by default; clearing this flag is needed because onDraw is where
        // bounds and the outline are recomputed.
        this.setWillNotDraw(false);
        // Children may scale or shift during animations; turning off child and padding clipping
        // leaves the rounded outline as the only clip.
        this.setClipChildren(false);
        this.setClipToPadding(false);

        // Must be loaded before initMoreItem, which copies this title onto the more item.
        this.moreTitle =
                getResources().getString(com.support.bottomnavigation.R.string.floating_toolbar_item_more);
        initMoreItem();
    }

    public static Path getOutlinePath(FloatingToolbarMenuView menuView) {
        return menuView.outlinePath;
    }

    public final boolean isItemAnimatingIn() {
        return this.itemAnimator != null && this.itemAnimator.getCurState() == 1;
    }

    /**
     * menuAnimator is dereferenced without a check, so a controller call must have created it
     * first. This is true only with the not-horizontal flag set and the item animator in state 1
     * or 2. isMenuAttachAnimating covers the flag-clear case, so the two are never true together.
     */
    public final boolean isHorizontalMenuAnimating() {
        if (menuAnimator.getNotHorizontalAnim()) {
            return this.isItemAnimatingIn() || this.isItemAnimatingOut();
        }

        return false;
    }

    public final boolean isMenuAttachAnimating() {
        if (menuAnimator.getNotHorizontalAnim()) {
            return false;
        }

        return this.isItemAnimatingIn();
    }

    /**
     * ViewCompat reports 1 for right-to-left layout direction.
     */
    public boolean isRtlDirection() {
        return ViewCompat.getLayoutDirection(this) == 1;
    }

    public final boolean isItemAnimatingOut() {
        return this.itemAnimator != null && this.itemAnimator.getCurState() == 2;
    }

    /** Lays out a child vertically centered and returns the left edge for the next child. */
    public final int layoutItemHorizontally(View child, int left, int availableHeight, float spacing) {
        // Centres the child in the padded height, clamped so a taller child starts at the top
        // padding. Example: paddingTop 4, availableHeight 48 and child 40 give top 8; a 60 px
        // child gives 4 + (-6) = -2, clamped to 4.
        int top = Math.max(this.getPaddingTop(), this.getPaddingTop() + (availableHeight - child.getMeasuredHeight()) / 2);
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        // The sum is taken in float and truncated, so a fractional spacing is dropped for every
        // child.
        float nextLeft = (float)left + (float)child.getMeasuredWidth() + spacing;
        return (int)nextLeft;
    }

    /**
     * Only top and bottom are used, to get the padded height; x starts at the left padding. In RTL
     * the list is walked backwards, so with [A, B], widths 40 and spacing 8, B sits at 0 and A at
     * 48.
     */
    public final void layoutItems(int left, int top, int right, int bottom) {
        int childLeft = this.getPaddingLeft();
        int index = this.isRtlDirection() ? this.visibleViews.size() - 1 : 0;
        int step = this.isRtlDirection() ? -1 : 1;
        float spacing = (float)this.itemSpacing;

        for(; index >= 0 && index < this.visibleViews.size(); index += step) {
            childLeft = this.layoutItemHorizontally(this.visibleViews.get(index), childLeft, bottom - top - this.getPaddingTop() - this.getPaddingBottom(), spacing);
        }

    }

    /**
     * Called from every onLayout with the previous and current measured widths so a running item
     * animation can adjust; without an item animator nothing happens.
     */
    public void onMenuWidthChanged(int oldWidth, int newWidth) {
        if (this.itemAnimator != null) {
            this.itemAnimator.onMenuViewWidthChanged(oldWidth, newWidth);
        }
    }

    public void setItemClickCallback(COUIBottomFloatingToolbar.ItemClickCallback callback) {
        this.itemClickCallback = callback;
    }


    /**
     * Without an item animator the runnable runs immediately on the calling thread; otherwise it
     * is handed to the animator.
     */
    public void runAfterAttachAnimation(Runnable runnable) {
        if (this.itemAnimator != null) {
            this.itemAnimator.setAttachAnimation(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Copies the given views rather than keeping the list, then requests layout so onMeasure
     * re-splits the views.
     */
    public void setItemViews(ArrayList<View> views) {
        this.allItemViews.clear();
        this.allItemViews.addAll(views);
        this.requestLayout();
    }

    /**
     * Builds a view for each item in order, appending to items and itemViews together. The more
     * item takes the group id of the last item added.
     */
    public void addItems(List<COUIBottomFloatingToolbarItem> items) {
        Objects.requireNonNull(items);
        for(COUIBottomFloatingToolbarItem item : items) {
            View itemView = createItemView(item);
            if (itemView == null) {
                return;
            } else {
                this.items.add(item);
                this.itemViews.add(itemView);
                groupId = item.getGroupId();
            }
        }

        setItemViews(itemViews);
        if (moreItemView != null) {
            moreItemView.setGroupId(groupId);
        }
    }

    /**
     * Like runAfterAttachAnimation: with no item animator the runnable runs at once, otherwise it
     * is passed to the animator's layout animation.
     */
    public void runLayoutAnimation(Runnable runnable) {
        if (this.itemAnimator != null) {
            this.itemAnimator.setLayoutAnimation(runnable);
        } else {
            runnable.run();
        }
    }

    public void setCanAnimate(boolean canAnimate) {
        this.canAnimate = canAnimate;
    }

    /**
     * The contains check keeps startViewTransition from running twice for one view, so a single
     * removeTransitioningView ends it.
     */
    public final void addTransitioningView(View view) {
        if (this.transitioningViews == null) {
            this.transitioningViews = new ArrayList<View>();
        }

        if (!this.transitioningViews.contains(view)) {
            this.transitioningViews.add(view);
            this.startViewTransition(view);
        }

    }

    public void clearItemClickCallback() {
        this.itemClickCallback = null;
    }

    public void updateAnimatingViews() {
        if (this.itemAnimator != null) {
            this.itemAnimator.updateAllAnimatingViews();
        }
    }

    /**
     * Scale shrinks a view around its centre, so the visible edge is moved in by half the lost
     * width. Example: first view width 100, scaleX 0.5, x 10 gives inset 25 and left 35. A last
     * view with x 200 gives right 200 + 100 - 25 = 275.
     */
    public final void alignMenuToParent() {
        this.bounds.setEmpty();
        List<View> displayedViews = this.getDisplayedViews();
        // These are fallbacks when nothing is displayed. With no children, getChildAt returns
        // null, and bounds stay empty.
        View firstView = this.isRtlDirection() ? this.getChildAt(this.getChildCount() - 1) : this.getChildAt(0);
        View lastView = this.isRtlDirection() ? this.getChildAt(0) : this.getChildAt(this.getChildCount() - 1);
        if (!displayedViews.isEmpty()) {
            firstView = this.isRtlDirection() ? displayedViews.get(displayedViews.size() - 1) : displayedViews.get(0);
            lastView = this.isRtlDirection() ? displayedViews.get(0) : displayedViews.get(displayedViews.size() - 1);
        }

        if (firstView != null) {
            this.bounds.top = this.getPaddingTop();
            this.bounds.bottom = this.getHeight() - this.getPaddingBottom();
            // The max clamps the left inset at 0 for scales above 1, while the right inset below
            // has no clamp.
            float leftInset = (float)firstView.getMeasuredWidth() * Math.max(0.0F, 1.0F - firstView.getScaleX()) / 2.0F;
            this.bounds.left = firstView.getX() + leftInset;
            float rightInset = (float)lastView.getMeasuredWidth() * (1.0F - lastView.getScaleX()) / 2.0F;
            // At scale 0 the right inset equals half the width, so the right edge falls on the
            // view's centre instead of its right side.
            if (lastView.getScaleX() <= 0.0F) {
                this.bounds.right = lastView.getX() + rightInset;
            } else {
                this.bounds.right = lastView.getX() + lastView.getMeasuredWidth() - rightInset;
            }

            // Runs only during a horizontal or attach animation. It moves this view so the bounds,
            // not the raw view edges, line up with the parent. The three checks are independent,
            // so if more than one applies, the last setX wins.
            View parent = (ViewGroup)this.getParent();
            if (parent instanceof COUIBottomFloatingToolbar) {
                if ((isHorizontalMenuAnimating() || isMenuAttachAnimating())
                        && ((COUIBottomFloatingToolbar)parent).shouldMenuViewAlignRight(this)) {
                    // Right alignment: with parent width 1000, right padding 20 and bounds.right
                    // 300, the drawing right is 980 and left is 680, so the bounds' right edge
                    // lands at 980.
                    menuAnimator.getDrawingBounds().right = parent.getWidth() - parent.getPaddingRight();
                    menuAnimator.getDrawingBounds().left = menuAnimator.getDrawingBounds().right - this.bounds.right;
                    this.setX(menuAnimator.getDrawingBounds().left);
                }
                if ((isHorizontalMenuAnimating() || isMenuAttachAnimating())
                        && ((COUIBottomFloatingToolbar)parent).shouldMenuViewAlignCenter(this)) {
                    // Subtracting bounds.left puts the centre of the bounds, rather than of the
                    // view, on the parent's centre line.
                    menuAnimator.getDrawingBounds().left = parent.getWidth() / 2.0F - this.bounds.width() / 2.0F - this.bounds.left;
                    menuAnimator.getDrawingBounds().right = menuAnimator.getDrawingBounds().left + menuAnimator.getRealBounds().width();
                    this.setX(menuAnimator.getDrawingBounds().left);
                }

                if ((isHorizontalMenuAnimating() || isMenuAttachAnimating())
                        && ((COUIBottomFloatingToolbar)parent).shouldMenuViewAlignLeft(this)) {
                    // Left alignment shifts the view so bounds.left lands exactly on the parent's
                    // left padding.
                    menuAnimator.getDrawingBounds().left = parent.getPaddingLeft() - this.bounds.left;
                    menuAnimator.getDrawingBounds().right = menuAnimator.getDrawingBounds().left + this.bounds.width();
                    this.setX(menuAnimator.getDrawingBounds().left);
                }
            }

        }
    }

    public final void updateOutline() {
        // A radius of half the view height gives fully rounded ends. Path type 1 takes the
        // helper's smooth round-rect; any other type uses a plain rounded rectangle.
        this.cornerRadius = this.getHeight() / 2.0F;
        this.outlinePath.reset();
        if (this.pathHelper.getPathType() == 1) {
            this.pathHelper.getPathAdapter().addSmoothRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, Path.Direction.CCW);
        } else {
            this.outlinePath.addRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, Path.Direction.CCW);
        }

        this.invalidateOutline();
    }

    public final void applyBackgroundColor() {
        // Resolves the couiColorBar theme attribute from this view's context, so the colour
        // follows the current theme.
        this.setBackgroundColor(COUIContextUtil.getAttrColor(this.context, com.support.appcompat.R.attr.couiColorBar));
    }

    /**
     * Only queues the change if an item with that id already exists; nothing changes until
     * applyPendingUpdates runs. Repeated updates are all applied in order, so the last one wins.
     */
    public boolean updateItem(COUIBottomFloatingToolbarItem item) {
        if (hasItemWithId(item.getId())) {
            pendingUpdateItems.add(item);
            return true;
        }
        return false;
    }

    /**
     * Rejects items from another group, ids already in items, and negative positions. Queued adds
     * are keyed by the item object, so queuing the same object again only replaces its position.
     * Positions beyond the list are clamped when applied.
     */
    public boolean addItemAt(COUIBottomFloatingToolbarItem item, int position) {
        if (item.getGroupId() != groupId) return false;
        if (hasItemWithId(item.getId())) return false;
        if (position < 0) return false;

        pendingAddItems.put(item,position);
        return true;
    }

    public final boolean hasItemWithId(int id) {
        for (COUIBottomFloatingToolbarItem item : items) {
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses whenever items holds one entry or none, checking the current list rather than queued
     * removals.
     */
    public boolean removeItem(COUIBottomFloatingToolbarItem item) {
        if(items.size() <= 1) return false;

        if (hasItemWithId(item.getId())) {
            pendingRemoveItems.add(item);
            return true;
        }
        return false;
    }

    public void clearPendingUpdates() {
        pendingUpdateItems.clear();
    }

    public void clearPendingAdds() {
        pendingAddItems.clear();
    }

    public void clearPendingRemovals() {
        pendingRemoveItems.clear();
    }

    /**
     * An item that supplies its own view gets it back as is, without the shared click listener.
     * Otherwise a new item view is wired to that listener and filled from the item.
     */
    public final View createItemView(COUIBottomFloatingToolbarItem item) {
        if(item.getView() != null) {
            return item.getView();
        }
        COUIBottomFloatingToolbarItemView itemView = new COUIBottomFloatingToolbarItemView(context);
        itemView.setOnClickListener(itemClickListener);
        itemView.apply(item);
        return itemView;
    }

    /**
     * The more item gets square layout params of the item height and a fixed id. Its group id is
     * set later by addItems.
     */
    public final void initMoreItem() {
        moreItemView = new COUIBottomFloatingToolbarItemView(context);
        int itemSize = getResources().getDimensionPixelSize(R.dimen.coui_floating_toolbar_item_height);
        LayoutParams params = new LayoutParams(itemSize, itemSize);
        moreItemView.setLayoutParams(params);
        moreItemView.setId(com.support.bottomnavigation.R.id.floating_toolbar_group_more);
        moreItemView.setIcon(AppCompatResources.getDrawable(context, R.drawable.coui_floating_toolbar_more));
        moreItemView.setTitle(moreTitle);
        moreItemView.setOnClickListener(itemClickListener);
    }

    /**
     * endViewTransition is called even if the view was not in the list.
     */
    public void removeTransitioningView(View view) {
        if (this.transitioningViews == null) {
            this.transitioningViews = new ArrayList<View>();
        }

        this.transitioningViews.remove(view);
        this.endViewTransition(view);
    }

    /**
     * Created lazily on the first animated layout; until then the animation queries treat the menu
     * as idle.
     */
    public void ensureItemAnimator() {
        if (this.itemAnimator == null) {
            this.itemAnimator = new ItemViewAnimatorImpl(this);
        }

    }

    public final void ensureMenuAnimator() {
        if (this.menuAnimator == null) {
            this.menuAnimator = new MenuViewAnimatorImpl(this);
        }
    }

    /**
     * Cancels any running item and menu animations and clears initialState.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.itemAnimator != null) {
            this.itemAnimator.cancelItemAnim();
        }

        if (this.menuAnimator != null) {
            this.menuAnimator.cancelMenuAnim();
        }
        this.initialState = false;
    }

    /**
     * Order matters: animating views are updated first so alignMenuToParent reads their current
     * position and scale; alignment may move the view; the outline is then built from the final
     * bounds.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.updateAnimatingViews();
        this.alignMenuToParent();
        this.updateOutline();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean pending = this.pendingLayout;
        int start = 0;
        if (pending) {
            boolean orderChanged;
            // orderChanged is true when currentViews is non-empty and differs from visibleViews.
            // Example: current [A, B] and visible [A, C] gives true. Empty current with visible
            // [A] gives false, so the first fill does not animate.
            label: {
                if (this.visibleViews.size() == this.currentViews.size()) {
                    for(int i = 0; i < this.visibleViews.size(); ++i) {
                        if (this.visibleViews.get(i) != this.currentViews.get(i)) {
                            orderChanged = true;
                            break label;
                        }
                    }
                } else if (!this.currentViews.isEmpty()) {
                    orderChanged = true;
                    break label;
                }

                orderChanged = false;
            }

            this.unchangedOrder = true;
            // An idle or missing item animator forces unchangedOrder to false.
            if (!this.isItemAnimationIdle() && this.visibleViews.size() == this.lastVisibleViews.size()) {
                for(int i = 0; i < this.visibleViews.size(); ++i) {
                    if (this.visibleViews.get(i) != this.lastVisibleViews.get(i)) {
                        this.unchangedOrder = false;
                        break;
                    }
                }
            } else {
                this.unchangedOrder = false;
            }

            // Both operands are plain booleans, so the non-short-circuit & gives the same result
            // as &&.
            this.animatingLayout = (orderChanged || this.unchangedOrder) & this.canAnimate;
        }

        int index;
        // Overflowed views are kept drawn while the animation runs, even though they are not
        // re-added as children.
        if (this.animatingLayout) {
            for(index = 0; index < this.overflowViews.size(); ++index) {
                this.addTransitioningView(this.overflowViews.get(index));
            }
        }

        // Current children that are leaving visibleViews are kept drawn through the transition as
        // well.
        for(index = 0; index < this.getChildCount(); ++index) {
            if (!this.visibleViews.contains(this.getChildAt(index)) && this.animatingLayout) {
                this.addTransitioningView(this.getChildAt(index));
            }
        }

        // A lone non-item view is added only when there are no children. In every other case all
        // children are dropped and visibleViews re-added in order.
        if (this.visibleViews.size() == 1 && !(this.visibleViews.get(0) instanceof COUIBottomFloatingToolbarItemView)) {
            if (this.getChildCount() == 0) {
                if (this.visibleViews.get(0).getParent() != null) {
                    ((ViewGroup)this.visibleViews.get(0).getParent()).removeView(this.visibleViews.get(0));
                }

                this.addView(this.visibleViews.get(0), this.getChildCount());
            }
        } else {
            this.removeAllViewsInLayout();

            for(index = start; index < this.visibleViews.size(); ++index) {
                // A view can have only one parent, so it is detached from any previous parent
                // before being added here.
                if (this.visibleViews.get(index).getParent() != null) {
                    ((ViewGroup)this.visibleViews.get(index).getParent()).removeView(this.visibleViews.get(index));
                }

                this.addView(this.visibleViews.get(index), this.getChildCount());
                // Clears scale, alpha and translation left by an earlier animation so re-added
                // views start at rest.
                this.visibleViews.get(index).setScaleY(1.0F);
                this.visibleViews.get(index).setScaleX(1.0F);
                this.visibleViews.get(index).setAlpha(1.0F);
                this.visibleViews.get(index).setTranslationX(0.0F);
            }
        }

        // When animating, the item animator receives the new list and the snapshots are not
        // refreshed. Otherwise a running animation is skipped to its end, and both snapshots take
        // the new list.
        if (this.animatingLayout) {
            this.ensureItemAnimator();
            this.itemAnimator.setItemList(this.visibleViews);
        } else {
            if (this.itemAnimator != null && this.itemAnimator.isRunningAnimation()) {
                this.itemAnimator.skipAnimation();
            }

            this.currentViews.clear();
            this.currentViews.addAll(this.visibleViews);
            this.lastVisibleViews.clear();
            this.lastVisibleViews.addAll(this.visibleViews);
        }

        // Children are positioned first; then the width change is reported using the width saved
        // by the previous layout, before that width is replaced.
        this.layoutItems(left, top, right, bottom);
        this.onMenuWidthChanged(this.lastMeasuredWidth, this.getMeasuredWidth());
        this.lastMeasuredWidth = this.getMeasuredWidth();
    }

    /**
     * Ends every pending transition before re-splitting, iterating backwards because
     * removeTransitioningView shrinks the list.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for(int i = this.transitioningViews.size() - 1; i >= 0; --i) {
            this.removeTransitioningView(this.transitioningViews.get(i));
        }

        // The remaining width shrinks as views are placed, so the measured width is used width
        // plus padding. Example: spec 1000, padding 16 + 16 and two 100 px items with spacing 8
        // leave 760, giving width 240.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingLeft() - this.getPaddingRight();
        this.visibleViews.clear();
        this.overflowViews.clear();
        // Measured before the loop so each item's fit check can reserve room for a possible more
        // item.
        this.measureChild(this.moreItemView, widthMeasureSpec, heightMeasureSpec);
        int moreWidth = this.moreItemView.getMeasuredWidth();
        int index = 0;
        int lastIndex = this.allItemViews.size() - 1;
        // the last visible item does not need to leave room for the "more" item
        View lastVisibleView;
        // Finds the last non-GONE view; nothing follows it, so it need not leave room for the more
        // item.
        while(true) {
            if (lastIndex < 0) {
                lastVisibleView = null;
                break;
            }

            // Gone views take no slot and cannot be the last visible view.
            if (this.allItemViews.get(lastIndex).getVisibility() != View.GONE) {
                lastVisibleView = this.allItemViews.get(lastIndex);
                break;
            }

            --lastIndex;
        }

        int maxHeight = 0;

        for(boolean overflowed = false; index < this.allItemViews.size(); ++index) {
            View child = this.allItemViews.get(index);
            int spacing;
            // The first placed view gets no leading spacing.
            if (this.visibleViews.isEmpty()) {
                spacing = 0;
            } else {
                spacing = this.itemSpacing;
            }

            if (child.getVisibility() == View.GONE) {
                continue;
            }

            boolean isItemView = child instanceof COUIBottomFloatingToolbarItemView;
            // A view that is not an item view discards everything gathered so far and ends the
            // loop once placed, so it shows alone or behind the more item.
            if (!isItemView) {
                this.visibleViews.clear();
                this.overflowViews.clear();
            }

            // After the first overflow, every later view goes to overflowViews without being
            // measured.
            if (overflowed) {
                this.overflowViews.add(child);
            } else {
                // Default params are supplied so measureChild has params to read.
                if (child.getLayoutParams() == null) {
                    child.setLayoutParams(this.generateDefaultLayoutParams());
                }

                this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                // A non-last view must fit with room left for a more item and spacing, and at most
                // six may already be placed. The last view needs only its own width plus spacing
                // and has no count limit.
                if (child != lastVisibleView && child.getMeasuredWidth() + this.itemSpacing + spacing + moreWidth <= availableWidth && this.visibleViews.size() < 6) {
                    availableWidth -= child.getMeasuredWidth() + spacing;
                    this.visibleViews.add(child);
                    this.removeTransitioningView(child);
                } else if (child == lastVisibleView && child.getMeasuredWidth() + spacing <= availableWidth) {
                    availableWidth -= child.getMeasuredWidth() + spacing;
                    this.visibleViews.add(child);
                    this.removeTransitioningView(child);
                } else {
                    // The view that does not fit gives its slot to the more item and becomes the
                    // first overflowed view.
                    this.measureChild(this.moreItemView, widthMeasureSpec, heightMeasureSpec);
                    availableWidth -= this.moreItemView.getMeasuredWidth() + spacing;
                    this.visibleViews.add(this.moreItemView);
                    this.overflowViews.add(child);
                    overflowed = true;
                }

                if (!isItemView) {
                    break;
                }
            }
        }

        // Width is the spec size minus the unused width; height is the tallest view measured
        // inside the loop.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) - availableWidth, maxHeight);
    }

    /**
     * Returns the first index whose item id matches; an id that is not found also yields 0.
     */
    public int indexOfItemId(int id) {
        for(int i = 0; i < items.size(); ++i) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Prefers the item animator's list of animating views and falls back to currentViews when
     * there is no animator or its list is empty.
     */
    public List<View> getDisplayedViews() {
        if (this.itemAnimator != null) {
            List<View> animatingViews = this.itemAnimator.getAnimatingViews();
            return animatingViews.isEmpty() ? currentViews : animatingViews;
        } else {
            return currentViews;
        }
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public List<COUIBottomFloatingToolbarItem> getItems() {
        return this.items;
    }


    /**
     * Returns a new list with visibleViews first, including any more item, followed by
     * overflowViews.
     */
    public List<View> getAllVisibleViews() {
        ArrayList<View> views = new ArrayList<>();
        views.addAll(this.visibleViews);
        views.addAll(this.overflowViews);
        return views;
    }

    /**
     * Counts the committed views, leaving out the more item when it is among them.
     */
    public int getItemCountExcludingMore() {
        return this.currentViews.contains(this.moreItemView) ? this.currentViews.size() - 1 : this.currentViews.size();
    }

    // Controller Methods
    @Override
    public void unbindController() {
        // bindController keeps the interface's empty default. These three overrides create the
        // menu animator on demand and forward to it.
        ensureMenuAnimator();
        this.menuAnimator.unbindController();
    }

    @Override
    public void updateAttachState(boolean attached, boolean animate) {
        ensureMenuAnimator();
        this.menuAnimator.updateAttachState(attached, animate);
    }

    @Override
    public void updateRealBounds(int left, int top, int right, int bottom, boolean animate) {
        ensureMenuAnimator();
        this.menuAnimator.updateRealBounds(left, top, right, bottom, animate);
    }

    /**
     * The flag stays as set here, because onLayout reads it without clearing it.
     */
    public void setPendingLayout(boolean pendingLayout) {
        this.pendingLayout = pendingLayout;
    }

    /**
     * Copies icon and title onto each stored item with the same id and onto item views whose view
     * id equals it. The queue is left in place, and no layout is requested.
     */
    public void applyPendingUpdates() {
        if(!pendingUpdateItems.isEmpty()) {
            for(COUIBottomFloatingToolbarItem updateItem : pendingUpdateItems) {
                int updateId = updateItem.getId();
                for(COUIBottomFloatingToolbarItem item : getItems()) {
                    if(updateId == item.getId()) {
                        item.setIcon(updateItem.getIcon());
                        item.setTitle(updateItem.getTitle());
                    }
                }

                for(View child : itemViews) {
                    if(updateId == child.getId() && child instanceof COUIBottomFloatingToolbarItemView) {
                        ((COUIBottomFloatingToolbarItemView)child).setIcon(updateItem.getIcon());
                        ((COUIBottomFloatingToolbarItemView)child).setTitle(updateItem.getTitle());
                    }
                }
            }
        }
    }

    /**
     * Adds are applied in the order they were queued, and each insertion shifts later positions.
     * Example: with three items, position 10 is clamped to 3 and appends.
     */
    public void applyPendingAdds() {
        if(!pendingAddItems.isEmpty()) {
            for(Map.Entry<COUIBottomFloatingToolbarItem, Integer> addEntry : pendingAddItems.entrySet()) {
                COUIBottomFloatingToolbarItem addItem = addEntry.getKey();
                int position = (int) addEntry.getValue();
                position = position >= getItems().size() ? getItems().size() : position;
                getItems().add(position, addItem);

                // reuse a view that is still transitioning out, if any
                View childView = null;
                // A view with the same id that is still transitioning out is reused only while a
                // layout is pending; its transition is ended and it is inserted at the item's
                // position.
                if(pendingLayout && transitioningViews != null) {
                    for(View child : transitioningViews) {
                        if(addItem.getId() == child.getId()) {
                            childView = child;
                            break;
                        }
                    }
                }
                if(childView != null) {
                    if(transitioningViews != null && transitioningViews.contains(childView)) {
                        removeTransitioningView(childView);
                        this.itemViews.add(position, childView);
                    }
                }
                else {
                    View itemView = createItemView(addItem);
                    this.itemViews.add(position, itemView);
                }
            }
            setItemViews(itemViews);
        }
    }

    /**
     * For each queued item, removes the first entry with a matching id from items and from
     * itemViews, then publishes itemViews. The queue itself is left in place.
     */
    public void applyPendingRemovals() {
        if(!pendingRemoveItems.isEmpty()) {
            for(COUIBottomFloatingToolbarItem removeItem : pendingRemoveItems) {
                int removeId = removeItem.getId();
                for(int i = 0; i < getItems().size(); i++) {
                    if(removeId == getItems().get(i).getId()) {
                        getItems().remove(i);
                        break;
                    }
                }

                for(int i = 0; i < itemViews.size(); i++) {
                    if(removeId == itemViews.get(i).getId()) {
                        itemViews.remove(i);
                        break;
                    }
                }
            }
            setItemViews(itemViews);
        }
    }

    /**
     * No item animator counts as idle; otherwise only state 0 does.
     */
    public final boolean isItemAnimationIdle() {
        return itemAnimator != null ? itemAnimator.getCurState() == 0 : true;
    }
}
