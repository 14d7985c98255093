/*
 * Builds a resolver pager adapter for one of two platform versions and forwards item clicks, data
 * refreshes, intent updates and teardown to it. The constructor picks a branch with a version
 * check, converts the caller's OplusGridView list into the matching platform grid views and
 * creates one of two nested subclasses. Every later method repeats the check to use that same
 * instance. getResolverPagerAdapter hands the platform adapter to the dialog pager, which casts it
 * back to the platform type.
 */
package com.heytap.addon.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.CheckBox;

import com.color.widget.ColorGridView;
import com.color.widget.ColorResolverPagerAdapter;
import com.heytap.addon.utils.VersionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class OplusResolverPagerAdapter {
    private static final String TAG = "OplusResolverPagerAdapt";
    /**
     * Only one of these two fields is set, by the constructor's chosen branch; the other stays
     * null.
     */
    private ColorPagerAdapter mColorResolverPagerAdapterQ;
    private OplusPagerAdapter mOplusResolverPagerAdapterR;

    /**
     * These subclasses let the wrapper reach the inherited OnItemClick and OnItemLongClick through
     * public methods; being inner classes, each instance holds a reference to its enclosing
     * wrapper.
     */
    public class OplusPagerAdapter extends com.oplus.widget.OplusResolverPagerAdapter {
        public OplusPagerAdapter(Context context, List<com.oplus.widget.OplusGridView> list, List<ResolveInfo> list2, int defPage, Intent intent, CheckBox checkBox, Dialog dialog, boolean filterLastUsed) {
            super(context, list, list2, defPage, intent, checkBox, dialog, filterLastUsed);
        }

        public void clickOplusItem(int position) {
            super.OnItemClick(position);
        }

        public void longClickOplusItem(int position) {
            super.OnItemLongClick(position);
        }
    }

    public class ColorPagerAdapter extends ColorResolverPagerAdapter {
        public ColorPagerAdapter(Context context, List<ColorGridView> list, List<ResolveInfo> list2, int defPage, Intent intent, CheckBox checkBox, Dialog dialog, boolean filterLastUsed) {
            super(context, list, list2, defPage, intent, checkBox, dialog, filterLastUsed);
        }

        public void clickColorItem(int position) {
            super.OnItemClick(position);
        }

        public void longClickColorItem(int position) {
            super.OnItemLongClick(position);
        }
    }

    public OplusResolverPagerAdapter(Context context, List<OplusGridView> list, List<ResolveInfo> list2, int defPage, Intent intent, CheckBox checkBox, Dialog dialog, boolean filterLastUsed) {
        // A raw list so the same variable can hold either platform grid view type; it stays null
        // when the caller passes a null list, and the platform adapter then receives that null.
        List list3 = null;
        int i = 0;
        if (VersionUtils.greaterOrEqualsToR()) {
            if (list != null) {
                list3 = new ArrayList();
                // Copies entries index by index, keeping null entries as null so pages stay
                // aligned with the caller's list, e.g. [a, null, b] becomes [a's platform view,
                // null, b's platform view].
                while (i < list.size()) {
                    OplusGridView oplusGridView = (OplusGridView) list.get(i);
                    if (oplusGridView != null) {
                        list3.add(oplusGridView.getOplusGridView());
                    } else {
                        list3.add(null);
                    }
                    i++;
                }
            }
            this.mOplusResolverPagerAdapterR = new OplusPagerAdapter(context, list3, list2, defPage, intent, checkBox, dialog, filterLastUsed);
            // Returning here skips the older-branch setup and leaves the older field null.
            return;
        }
        // Same conversion as above, but unwrapping each entry to the older grid view type.
        if (list != null) {
            list3 = new ArrayList();
            while (i < list.size()) {
                OplusGridView oplusGridView = (OplusGridView) list.get(i);
                if (oplusGridView != null) {
                    list3.add(oplusGridView.getColorGridView());
                } else {
                    list3.add(null);
                }
                i++;
            }
        }
        this.mColorResolverPagerAdapterQ = new ColorPagerAdapter(context, list3, list2, defPage, intent, checkBox, dialog, filterLastUsed);
    }


    public void OnItemClick(int i) {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.clickOplusItem(i);
        } else {
            this.mColorResolverPagerAdapterQ.clickColorItem(i);
        }
    }

    public void OnItemLongClick(int i) {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.longClickOplusItem(i);
        } else {
            this.mColorResolverPagerAdapterQ.longClickColorItem(i);
        }
    }

    /**
     * Returned as Object because the two adapters share no shown common type; callers must cast
     * using the same version check.
     */
    public Object getResolverPagerAdapter() {
        if (VersionUtils.greaterOrEqualsToR()) {
            return this.mOplusResolverPagerAdapterR;
        }
        return this.mColorResolverPagerAdapterQ;
    }

    public void notifyDataSetChanged() {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.notifyDataSetChanged();
        } else {
            this.mColorResolverPagerAdapterQ.notifyDataSetChanged();
        }
    }

    public void setChosenComponentSender(IntentSender intentSender) {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.setChosenComponentSender(intentSender);
        } else {
            this.mColorResolverPagerAdapterQ.setChosenComponentSender(intentSender);
        }
    }

    public void unRegister() {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.unRegister();
        } else {
            this.mColorResolverPagerAdapterQ.unRegister();
        }
    }

    public void updateIntent(Intent intent) {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.updateIntent(intent);
        } else {
            this.mColorResolverPagerAdapterQ.updateIntent(intent);
        }
    }

    /**
     * Only the newer adapter receives filterLastUsed; the older one is called through a
     * no-argument method, so the flag is dropped on that branch.
     */
    public void updatePageSize(boolean filterLastUsed) {
        if (VersionUtils.greaterOrEqualsToR()) {
            this.mOplusResolverPagerAdapterR.updatePageSize(filterLastUsed);
            return;
        }
        // The Q adapter may not have updatePageSize, so it is looked up by reflection
        try {
            // getMethod finds public methods only, including inherited ones; a missing method,
            // blocked access or an exception thrown inside it is logged and swallowed, and the
            // call returns normally.
            this.mColorResolverPagerAdapterQ.getClass().getMethod("updatePageSize", new Class[0]).invoke(this.mColorResolverPagerAdapterQ, new Object[0]);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "updatePageSize NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "updatePageSize IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "updatePageSize InvocationTargetException");
        }
    }
}
