// Stand-in for the UI library's floating toolbar item (com.garberex.appcompat.bottomfloatingtoolbar.COUIBottomFloatingToolbarItem):
// an id, the group it belongs to, its icon and title, or a view of its own shown in place of an item view.
package com.garberex.appcompat.bottomfloatingtoolbar;

import android.graphics.drawable.Drawable;
import android.view.View;

public class COUIBottomFloatingToolbarItem {
    private final int mId;
    private final int mGroupId;
    private final View mView;
    private Drawable mIcon;
    private CharSequence mTitle;

    public COUIBottomFloatingToolbarItem(int id, int groupId, Drawable icon, CharSequence title) {
        mId = id;
        mGroupId = groupId;
        mIcon = icon;
        mTitle = title;
        mView = null;
    }

    public COUIBottomFloatingToolbarItem(int id, int groupId, View view) {
        mId = id;
        mGroupId = groupId;
        mView = view;
    }

    public int getId() {
        return mId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public View getView() {
        return mView;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }
}
