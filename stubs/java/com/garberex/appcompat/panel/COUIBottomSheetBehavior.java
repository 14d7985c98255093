// Stand-in for the COUI bottom sheet behaviour (com.garberex.appcompat.panel.COUIBottomSheetBehavior):
// a CoordinatorLayout behaviour holding the panel drag listener. The stand-in sheet is not dragged
// by touch, so the listener is kept but never asked.
package com.garberex.appcompat.panel;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class COUIBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public interface COUIPanelDragListener {
        boolean onDragWhileEditing();
    }

    private COUIPanelDragListener panelDragListener;

    public void setPanelDragListener(COUIPanelDragListener listener) {
        panelDragListener = listener;
    }
}
