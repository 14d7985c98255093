/*
 * RelativeLayout that hosts a platform menu view, com.oplus.widget.OplusMenuView on R and later or
 * ColorMenuView before R, and passes lists of wrapper items to it. Only the two-argument
 * constructor, which layout inflation uses for XML, creates that child and adds it to fill the
 * whole layout. The other constructors leave both fields null, so setItem needs a view built
 * through the two-argument constructor.
 */
package com.heytap.addon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.color.widget.ColorItem;
import com.color.widget.ColorMenuView;
import com.heytap.addon.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

public class OplusMenuView extends RelativeLayout{
    private com.oplus.widget.OplusMenuView mOplusMenuViewR;
    private ColorMenuView mColorMenuViewQ;

    public OplusMenuView(Context context) {
        super(context);
    }

    public OplusMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 is MATCH_PARENT, so the inner menu fills this layout in both dimensions.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(-1, -1);
        if (VersionUtils.greaterOrEqualsToR()) {
            // The attribute set passed here is null, so XML attributes on this view are not
            // forwarded to the inner menu.
            mOplusMenuViewR = new com.oplus.widget.OplusMenuView(context , null);
            this.addView(mOplusMenuViewR ,layoutParams);
        } else {
            mColorMenuViewQ = new ColorMenuView(context, null);
            this.addView(mColorMenuViewQ ,layoutParams);
        }
    }

    public OplusMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OplusMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setItem(List<OplusItem> items) {
        if (VersionUtils.greaterOrEqualsToR()) {
            // A null input list is passed on as null rather than as an empty list.
            List<com.oplus.widget.OplusItem> itemList = null;
            if(items != null) {
                itemList = new ArrayList<>();
                for(int i = 0; i < items.size(); i++) {
                    OplusItem item = items.get(i);
                    // Null entries are skipped, so the platform list can be shorter than the
                    // input; [a, null, b] becomes two items.
                    if (item != null) {
                        itemList.add(item.getOplusItem());
                    }
                }
            }
            mOplusMenuViewR.setItem(itemList);
        } else {
            List<ColorItem> itemList = null;
            if(items != null) {
                itemList = new ArrayList<>();
                for(int i = 0; i < items.size(); i++) {
                    OplusItem item = items.get(i);
                    if (item != null) {
                        itemList.add(item.getColorItem());
                    }
                }
            }
            // The pre-R view takes the list through setColorItem rather than setItem.
            mColorMenuViewQ.setColorItem(itemList);
        }
    }
}
