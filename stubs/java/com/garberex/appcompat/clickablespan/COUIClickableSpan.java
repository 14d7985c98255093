// Stand-in for the COUI clickable span (com.garberex.appcompat.clickablespan.COUIClickableSpan): a link
// in the theme's accent colour, without underline, that calls its click listener when tapped.
package com.garberex.appcompat.clickablespan;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garberex.appcompat.contextutil.COUIContextUtil;

public class COUIClickableSpan extends ClickableSpan {
    public interface SpannableStrOnClickListener {
        void onClick();
    }

    private final int linkColor;
    private SpannableStrOnClickListener listener;

    public COUIClickableSpan(Context context) {
        linkColor = COUIContextUtil.getAttrColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    public void setStatusBarClickListener(SpannableStrOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(linkColor);
        ds.setUnderlineText(false);
    }
}
