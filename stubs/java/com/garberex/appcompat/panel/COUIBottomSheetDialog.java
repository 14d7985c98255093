// Stand-in for the COUI bottom sheet dialog (com.garberex.appcompat.panel.COUIBottomSheetDialog): an
// AppCompatDialog shown full width at the bottom of the screen, its content in a panel with rounded
// top corners whose colour can be tinted; it can open at its maximum height (the screen less the
// status bar). The sheet is not dragged, pulled up or collapsed by touch here, so the drag, collapse,
// handle and floating-window settings have nothing to change.
package com.garberex.appcompat.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.garberex.appcompat.contextutil.COUIContextUtil;

public class COUIBottomSheetDialog extends AppCompatDialog {
    private final FrameLayout sheet;
    private final GradientDrawable panelBackground = new GradientDrawable();
    private final COUIBottomSheetBehavior<FrameLayout> behavior = new COUIBottomSheetBehavior<>();
    private boolean showInMaxHeight;

    public COUIBottomSheetDialog(Context context, int theme) {
        super(context, theme);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        float radius = 24 * getContext().getResources().getDisplayMetrics().density;
        panelBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        panelBackground.setColor(COUIContextUtil.getAttrColor(getContext(),
                com.support.appcompat.R.attr.couiColorBackgroundElevatedWithCard, Color.WHITE));
        sheet = new FrameLayout(getContext());
        sheet.setBackground(panelBackground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    showInMaxHeight ? getDialogMaxHeight() : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setContentView(View view) {
        sheet.removeAllViews();
        sheet.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        super.setContentView(sheet);
    }

    public COUIBottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }

    public void setPanelBackgroundTintColor(int color) {
        panelBackground.setColor(color);
    }

    public int getDialogHeight() {
        return sheet.getHeight();
    }

    public int getDialogMaxHeight() {
        int top = 0;
        Window window = getWindow();
        WindowInsets insets = window == null ? null : window.getDecorView().getRootWindowInsets();
        if (insets != null) {
            top = insets.getInsets(WindowInsets.Type.statusBars()).top;
        }
        return getContext().getResources().getDisplayMetrics().heightPixels - top;
    }

    void setIsShowInMaxHeight(boolean maxHeight) {
        showInMaxHeight = maxHeight;
    }

    public void setSupportExitBlockingAnimation(boolean support) {
    }

    public void setGlobalDrag(boolean globalDrag) {
    }

    public void setIsInWindowFloatingMode(boolean floating) {
    }

    public void setIsHandlePanel(boolean handle) {
    }

    public void setSkipCollapsed(boolean skip) {
    }

    public void setFirstShowCollapsed(boolean collapsed) {
    }

    public void setCanPullUp(boolean canPullUp) {
    }

    public void setDraggable(boolean draggable) {
    }
}
