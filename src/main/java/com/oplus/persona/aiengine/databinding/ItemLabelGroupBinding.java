/*
 * Binds a horizontally scrolling row whose root is a COUIHorizontalScrollView containing a
 * LinearLayout. inflate creates the row and bind resolves the LinearLayout by id. Callers reach
 * the inner container through labelGroup and the scroll view through getRoot.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.scrollview.COUIHorizontalScrollView;
import com.oplus.persona.aiengine.R;

public final class ItemLabelGroupBinding {

    public final COUIHorizontalScrollView rootView;

    public final LinearLayout labelGroup;

    public ItemLabelGroupBinding(COUIHorizontalScrollView rootView, LinearLayout labelGroup) {
        this.rootView = rootView;
        this.labelGroup = labelGroup;
    }

    public static ItemLabelGroupBinding bind(View view) {
        int i = R.id.label_group;
        // A missing label_group throws a NullPointerException with its resource name, so a holder
        // with a null field is never returned.
        LinearLayout labelGroup = (LinearLayout) ViewBindings.findChildViewById(view, i);
        if (labelGroup != null) {
            // The root cast is deferred until the child is found.
            return new ItemLabelGroupBinding((COUIHorizontalScrollView) view, labelGroup);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemLabelGroupBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_label_group, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public COUIHorizontalScrollView getRoot() {
        return this.rootView;
    }
}
