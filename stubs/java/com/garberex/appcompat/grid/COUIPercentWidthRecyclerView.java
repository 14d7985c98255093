// Stand-in for the COUI percent-width list (com.garberex.appcompat.grid.COUIPercentWidthRecyclerView):
// a RecyclerView at the width its layout gives it (the library narrows it on wide windows); the
// parent/child-pane, percent-indent and pointer-down flags are kept but change nothing here.
package com.garberex.appcompat.grid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class COUIPercentWidthRecyclerView extends RecyclerView {
    private boolean parentChildHierarchy;
    private boolean enablePointerDownAction = true;
    private boolean percentIndentEnabled;

    public COUIPercentWidthRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsParentChildHierarchy(boolean isParentChild) {
        parentChildHierarchy = isParentChild;
    }

    public void setPercentIndentEnabled(boolean enabled) {
        percentIndentEnabled = enabled;
    }

    public void setEnablePointerDownAction(boolean enable) {
        enablePointerDownAction = enable;
    }
}
