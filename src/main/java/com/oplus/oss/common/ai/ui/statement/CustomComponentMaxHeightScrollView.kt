/*
 * Caps its height and coordinates touch handling with an enclosing COUIMaxHeightNestedScrollView
 * two levels up the hierarchy. A touch-down asks that ancestor not to intercept. Each move keeps
 * or drops that request depending on this view's scroll position. A touch-up always drops it.
 * onMeasure clamps the height spec and can add bottom padding, then stores maxY, which the move
 * handling reads, so the value is 0 until the first measure pass.
 */
package com.oplus.oss.common.ai.ui.statement

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.garberex.appcompat.dialog.widget.COUIMaxHeightNestedScrollView
import com.garberex.appcompat.statement.COUIMaxHeightScrollView
import com.oplus.oss.common.utils.DmpLog
import com.support.statement.R
import kotlin.ranges.coerceAtMost

class CustomComponentMaxHeightScrollView : COUIMaxHeightScrollView {

    companion object {
        private const val TAG = "CustomComponentMaxHeightScrollView"
    }

    /**
     * When true and a child exists, onMeasure rewrites the bottom padding every pass.
     */
    var isProtocolFixed = false
    /**
     * Child height minus this view's measured height. It is negative when the content fits, for
     * example 400 - 500 = -100.
     */
    private var maxY = 0
    private var startX = 0
    private var startY = 0
    var parentDisallowIntercept = true

    /** 构造函数 **/
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    /**
     * Builds a height spec from the child's natural height. AT_MOST takes the smaller of the two,
     * so a limit of 500 with content 800 gives AT_MOST 500. EXACTLY grows only when the content is
     * taller. The only caller passes 0, which decodes as UNSPECIFIED, so the result is UNSPECIFIED
     * with the child's height.
     */
    private fun getHeightMeasureSpec(heightMeasureSpec: Int, totalHeight: Int): Int {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        return when (mode) {
            MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(
                totalHeight.coerceAtMost(size),
                MeasureSpec.AT_MOST
            )
            MeasureSpec.EXACTLY -> {
                if (totalHeight > size) {
                    MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY)
                } else {
                    heightMeasureSpec
                }
            }
            else -> MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.UNSPECIFIED)
        }
    }

    private fun handleRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Only the grandparent is checked. Any other ancestor type gets no request.
        val nestedScrollView = parent.parent
        if (nestedScrollView is COUIMaxHeightNestedScrollView) {
            val nestedCOUIMaxHeightNestedScrollView: COUIMaxHeightNestedScrollView = nestedScrollView
            nestedCOUIMaxHeightNestedScrollView.requestDisallowInterceptTouchEvent(disallowIntercept)
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y.toInt()
                startX = ev.x.toInt()
                handleRequestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val totalHeight = maxY
                val currentY = scrollY
                // The parent stays blocked while scrollY is in [0, maxY) or upward scrolling is
                // still possible. With maxY = -100 and scrollY = 0, neither holds, so the outer
                // view may intercept.
                if ((currentY >= 0 && currentY < totalHeight) || canScrollVertically(-1)) {
                    handleRequestDisallowInterceptTouchEvent(true)
                } else {
                    handleRequestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_UP -> {
                handleRequestDisallowInterceptTouchEvent(false)
            }
            else -> {
                DmpLog.debug(TAG, "dispatchTouchEvent other action")
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measuredSpec = heightMeasureSpec
        // This is true for any positive child count, and child 0 is treated as the content.
        val isOnlyOneChild = childCount > 0
        // With a spec of 0, the child is first measured unbounded to learn its natural height.
        if (isOnlyOneChild && measuredSpec == 0) {
            val child = getChildAt(0)
            measureChild(
                child,
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            measuredSpec = getHeightMeasureSpec(measuredSpec, child.measuredHeight)
        }

        // maxHeight comes from the superclass. For example, maxHeight 600 against a spec size of
        // 900 becomes AT_MOST 600.
        if (maxHeight > 0) {
            measuredSpec = MeasureSpec.makeMeasureSpec(
                maxHeight.coerceAtMost(MeasureSpec.getSize(measuredSpec)),
                MeasureSpec.AT_MOST
            )
        }

        // 协议固定时，若子视图高度超出可用高度，则增加底部内边距
        if (isProtocolFixed && isOnlyOneChild) {
            val onlyChildView = getChildAt(0)
            // The child is measured against the capped spec so that its height can be compared
            // with the space available.
            measureChild(onlyChildView, widthMeasureSpec, measuredSpec)

            // The child overflows when its height exceeds the spec size minus the top padding. For
            // example, with size 600 and top padding 40, a child of 580 gets the margin. Otherwise
            // the bottom padding is reset to 0.
            val sizePadding = if (onlyChildView.measuredHeight > MeasureSpec.getSize(measuredSpec) - paddingTop) {
                context.resources.getDimensionPixelOffset(R.dimen.coui_component_bottom_sheet_margin)
            } else {
                0
            }
            setPadding(paddingLeft, paddingTop, paddingRight, sizePadding)
        }

        super.onMeasure(widthMeasureSpec, measuredSpec)
        if (isOnlyOneChild) {
            // This must follow super.onMeasure so that measuredHeight reflects the final size.
            maxY = getChildAt(0).measuredHeight - measuredHeight
        }
    }

}
