/*
 * Wraps a layout whose root is a MemoryTagChip and exposes it as rootView and rootAlias, which are
 * the same instance. There is no getRoot, so callers read the rootView field directly.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oplus.persona.aiengine.R;
import com.oplus.persona.ui.impress.widget.view.MemoryTagChip;

public final class ItemLabelMLScreenBinding {

    public final MemoryTagChip rootView;

    public final MemoryTagChip rootAlias;

    public ItemLabelMLScreenBinding(MemoryTagChip rootView, MemoryTagChip rootAlias) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
    }

    public static ItemLabelMLScreenBinding bind(View view) {
        // A null root throws a NullPointerException with the message rootView; any other view that
        // is not a MemoryTagChip fails the cast.
        if (view != null) {
            MemoryTagChip memoryTagChip = (MemoryTagChip) view;
            return new ItemLabelMLScreenBinding(memoryTagChip, memoryTagChip);
        }
        throw new NullPointerException("rootView");
    }

    public static ItemLabelMLScreenBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_label_m_l_screen, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
