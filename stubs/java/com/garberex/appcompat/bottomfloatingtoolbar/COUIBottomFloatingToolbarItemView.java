// Stand-in for the UI library's floating toolbar item view (com.garberex.appcompat.bottomfloatingtoolbar.COUIBottomFloatingToolbarItemView):
// an icon over its title; applying an item takes the item's id, group, icon and title.
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class COUIBottomFloatingToolbarItemView extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mTitle;
    private int mGroupId = -1;

    public COUIBottomFloatingToolbarItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        mTitle = new TextView(context);
        mTitle.setSingleLine(true);
        addView(mIcon);
        addView(mTitle);
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        setContentDescription(title);
    }

    public void apply(COUIBottomFloatingToolbarItem item) {
        setId(item.getId());
        setGroupId(item.getGroupId());
        setIcon(item.getIcon());
        setTitle(item.getTitle());
    }
}
