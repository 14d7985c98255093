/*
 * Binds the tips item, which shows an info icon, a tips text and an action text inside a
 * ConstraintLayout. inflate creates the view, and bind looks up the three children in a fixed
 * order and returns a holder only when all are present. Unlike most sibling bindings, it keeps no
 * second root field.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

public final class ItemImpressTipsBinding {

    public final ConstraintLayout rootView;

    public final ImageView imgInfo;

    public final COUITextView tvAction;

    public final COUITextView tvTips;

    public ItemImpressTipsBinding(ConstraintLayout rootView, ImageView imgInfo, COUITextView tvAction, COUITextView tvTips) {
        this.rootView = rootView;
        this.imgInfo = imgInfo;
        this.tvAction = tvAction;
        this.tvTips = tvTips;
    }

    public static ItemImpressTipsBinding bind(View view) {
        // Lookups run icon, action, tips; i is reassigned before each one, so the exception
        // reports whichever child was missing first.
        int i = R.id.img_info;
        ImageView imgInfo = (ImageView) ViewBindings.findChildViewById(view, i);
        if (imgInfo != null) {
            i = R.id.tv_action;
            COUITextView tvAction = (COUITextView) ViewBindings.findChildViewById(view, i);
            if (tvAction != null) {
                i = R.id.tv_tips;
                COUITextView tvTips = (COUITextView) ViewBindings.findChildViewById(view, i);
                if (tvTips != null) {
                    // The root is cast only here, after all children are found, so a missing child
                    // is reported before a wrong root type would be.
                    return new ItemImpressTipsBinding((ConstraintLayout) view, imgInfo, tvAction, tvTips);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemImpressTipsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_impress_tips, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
