/*
 * Binds a label item holding a Lottie progress animation and a label text view under a
 * ConstraintLayout root. inflate creates the layout and hands it to bind, which requires both
 * children and otherwise throws a NullPointerException naming the missing id. getRoot returns the
 * same view that rootAlias refers to.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

public final class ItemLabelBinding {

    public final ConstraintLayout rootView;

    public final ConstraintLayout rootAlias;

    public final LottieAnimationView progressView;

    public final COUITextView tvLabel;

    public ItemLabelBinding(ConstraintLayout rootView, ConstraintLayout rootAlias, LottieAnimationView progressView, COUITextView tvLabel) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
        this.progressView = progressView;
        this.tvLabel = tvLabel;
    }

    public static ItemLabelBinding bind(View view) {
        ConstraintLayout constraintLayout = (ConstraintLayout) view;
        // progress_view is checked first; if both children are absent, only its name appears in
        // the message, since the method stops at the first null.
        int i = R.id.progress_view;
        LottieAnimationView progressView = (LottieAnimationView) ViewBindings.findChildViewById(view, i);
        if (progressView != null) {
            i = R.id.tv_label;
            COUITextView tvLabel = (COUITextView) ViewBindings.findChildViewById(view, i);
            if (tvLabel != null) {
                return new ItemLabelBinding(constraintLayout, constraintLayout, progressView, tvLabel);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemLabelBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // false keeps the inflater from attaching the view itself; when z is true, addView below
        // adds it once.
        View inflate = layoutInflater.inflate(R.layout.layout_item_label, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
