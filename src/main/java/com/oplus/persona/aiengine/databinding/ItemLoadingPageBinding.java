/*
 * Binds the loading page item, a ConstraintLayout whose only required child is a
 * COUICompProgressIndicator. inflate creates the layout from its resource and calls bind, which
 * finds the indicator by id. The returned holder's rootView and rootAlias point to the same root.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.progressbar.COUICompProgressIndicator;
import com.oplus.persona.aiengine.R;

public final class ItemLoadingPageBinding {

    public final ConstraintLayout rootView;

    public final ConstraintLayout rootAlias;

    public final COUICompProgressIndicator impressLoadingAnimation;

    public ItemLoadingPageBinding(ConstraintLayout rootView, ConstraintLayout rootAlias, COUICompProgressIndicator impressLoadingAnimation) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
        this.impressLoadingAnimation = impressLoadingAnimation;
    }

    public static ItemLoadingPageBinding bind(View view) {
        ConstraintLayout constraintLayout = (ConstraintLayout) view;
        // If impress_loading_animation is not among the root's children, the method throws a
        // NullPointerException whose message carries that resource name.
        int i = R.id.impress_loading_animation;
        COUICompProgressIndicator impressLoadingAnimation = (COUICompProgressIndicator) ViewBindings.findChildViewById(view, i);
        if (impressLoadingAnimation != null) {
            return new ItemLoadingPageBinding(constraintLayout, constraintLayout, impressLoadingAnimation);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemLoadingPageBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // The view is inflated with the parent for layout params but left unattached; only a true
        // z adds it to viewGroup.
        View inflate = layoutInflater.inflate(R.layout.layout_item_loading_page, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
