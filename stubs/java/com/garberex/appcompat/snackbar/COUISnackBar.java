// Stand-in for the COUI snack bar (com.garberex.appcompat.snackbar.COUISnackBar): a rounded bar with an
// optional icon, the message and an optional action, placed at the bottom of the window content of
// the given view (raised by the given bottom margin) and removed after its duration in ms.
package com.garberex.appcompat.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

public class COUISnackBar extends LinearLayout {
    private final ViewGroup host;
    private final int duration;
    private final int marginBottom;
    private final ImageView icon;
    private final TextView action;
    private final Runnable autoDismiss = () -> dismiss(true);

    private COUISnackBar(Context context, View view, String msg, int duration, int marginBottom) {
        super(context);
        View content = view.getRootView().findViewById(android.R.id.content);
        host = content instanceof ViewGroup ? (ViewGroup) content : (ViewGroup) view.getRootView();
        this.duration = duration;
        this.marginBottom = marginBottom;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2333333);
        bg.setCornerRadius(16 * density);
        setBackground(bg);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        addView(icon, new LayoutParams(Math.round(24 * density), Math.round(24 * density)));
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(msg);
        text.setPaddingRelative(pad / 2, 0, pad / 2, 0);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        action = new TextView(context);
        action.setVisibility(GONE);
        addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public static COUISnackBar make(Context context, View view, String msg, int duration) {
        return new COUISnackBar(context, view, msg, duration, 0);
    }

    public static COUISnackBar make(Context context, View view, String msg, int duration, int marginBottom) {
        return new COUISnackBar(context, view, msg, duration, marginBottom);
    }

    public void setOnAction(String text, View.OnClickListener listener) {
        action.setText(text);
        action.setTextColor(com.garberex.appcompat.contextutil.COUIContextUtil.getAttrColor(
                getContext(), androidx.appcompat.R.attr.colorAccent, Color.WHITE));
        action.setVisibility(VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss(true);
        });
    }

    public void setIconDrawable(int resId) {
        icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
        icon.setVisibility(VISIBLE);
    }

    public void show() {
        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(margin, 0, margin, margin + marginBottom);
        host.addView(this, lp);
        postDelayed(autoDismiss, duration);
    }

    public void dismiss(boolean animate) {
        removeCallbacks(autoDismiss);
        if (getParent() == null) {
            return;
        }
        if (animate) {
            animate().alpha(0f).setDuration(200).withEndAction(() -> host.removeView(this)).start();
        } else {
            host.removeView(this);
        }
    }
}
