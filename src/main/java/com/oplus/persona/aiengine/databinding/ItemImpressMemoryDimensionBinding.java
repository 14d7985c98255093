/*
 * Binds the dimension header item, a ConstraintLayout root with a single COUITextView, to typed
 * fields. inflate creates the layout from its resource and calls bind, which looks up the text
 * view by id and fails fast when it is absent, so a returned holder never has a null field.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

public final class ItemImpressMemoryDimensionBinding {

    public final ConstraintLayout rootView;

    public final ConstraintLayout rootAlias;

    public final COUITextView tvDimension;

    public ItemImpressMemoryDimensionBinding(ConstraintLayout rootView, ConstraintLayout rootAlias, COUITextView tvDimension) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
        this.tvDimension = tvDimension;
    }

    public static ItemImpressMemoryDimensionBinding bind(View view) {
        // The cast runs before the lookup, so a root that is not a ConstraintLayout throws
        // ClassCastException rather than the missing-view error.
        ConstraintLayout constraintLayout = (ConstraintLayout) view;
        int i = R.id.tv_dimension;
        COUITextView tvDimension = (COUITextView) ViewBindings.findChildViewById(view, i);
        if (tvDimension != null) {
            return new ItemImpressMemoryDimensionBinding(constraintLayout, constraintLayout, tvDimension);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemImpressMemoryDimensionBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_impress_memory_dimension, viewGroup, false);
        // The inflated view is attached to the parent only when z is true.
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
