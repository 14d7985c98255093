/*
 * Binds a layout made only of a Space root, exposed as rootView and rootAlias, which are the same
 * object. inflate creates it and bind just casts the root.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.oplus.persona.aiengine.R;

public final class ItemSpaceBinding {

    public final Space rootView;

    public final Space rootAlias;

    public ItemSpaceBinding(Space rootView, Space rootAlias) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
    }

    public static ItemSpaceBinding bind(View view) {
        // No children are looked up; a null root throws a NullPointerException with the message
        // rootView.
        if (view != null) {
            Space space = (Space) view;
            return new ItemSpaceBinding(space, space);
        }
        throw new NullPointerException("rootView");
    }

    public static ItemSpaceBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_space, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public Space getRoot() {
        return this.rootView;
    }
}
