/*
 * View that holds a platform grid view chosen by OS version. The grid is not added as a child; it
 * is exposed through getters so callers can place it. setAppInfo converts a two-dimensional array
 * of wrapper items into the platform item type row by row and hands it to that grid.
 */
package com.heytap.addon.widget;

import android.content.Context;
import android.view.View;

import com.color.widget.ColorGridView;
import com.color.widget.ColorItem;
import com.heytap.addon.utils.VersionUtils;

public class OplusGridView extends View {
    /**
     * Set to 4 in both branches of the static block, so the value does not vary with OS version.
     */
    public static int COLUMN_SIZE;
    private ColorGridView colorGridView;
    private com.oplus.widget.OplusGridView oplusGridView;
    static {
        if(VersionUtils.greaterOrEqualsToR()) {
            COLUMN_SIZE = 4;
        } else {
            COLUMN_SIZE = 4;
        }
    }

    public OplusGridView(Context context) {
        super(context);
        if (VersionUtils.greaterOrEqualsToR()) {
            oplusGridView = new com.oplus.widget.OplusGridView(context);
        } else {
            colorGridView = new ColorGridView(context);
        }
    }

    /**
     * Null on R and later, because the constructor only creates the grid for the running version.
     */
    public ColorGridView getColorGridView() {
        return colorGridView;
    }

    public com.oplus.widget.OplusGridView getOplusGridView() {
        return oplusGridView;
    }

    public void setAppInfo(OplusItem[][] mArrays) {
        // mArrays and each of its rows must be non-null. Rows may differ in length, and each new
        // row is sized to match its source; rows of 4 and 2 items give rows of 4 and 2.
        int length = mArrays.length;
        if (VersionUtils.greaterOrEqualsToR()) {
            com.oplus.widget.OplusItem[][] arrays = new com.oplus.widget.OplusItem[length][];
            for (int i = 0; i < length; i++) {
                arrays[i] = new com.oplus.widget.OplusItem[mArrays[i].length];
                for (int j = 0; j < mArrays[i].length; j++) {
                    // Pulls out the inner platform item; a wrapper built around a ColorItem yields
                    // null here.
                    arrays[i][j] = mArrays[i][j].getOplusItem();
                }
            }
            oplusGridView.setAppInfo(arrays);
        } else {
            ColorItem[][] arrays = new ColorItem[length][];
            for (int i = 0; i < length; i++) {
                arrays[i] = new ColorItem[mArrays[i].length];
                for (int j = 0; j < mArrays[i].length; j++) {
                    arrays[i][j] = mArrays[i][j].getColorItem();
                }
            }
            colorGridView.setAppInfo(arrays);
        }
    }
}
