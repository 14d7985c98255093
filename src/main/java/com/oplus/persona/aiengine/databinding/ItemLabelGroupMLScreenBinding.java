/*
 * Binds a layout whose root is itself a COUIChipGroup and looks up no children, so the holder
 * exposes only the root, twice. inflate creates the layout and bind casts the root view.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garberex.appcompat.chip.COUIChipGroup;
import com.oplus.persona.aiengine.R;

public final class ItemLabelGroupMLScreenBinding {

    public final COUIChipGroup rootView;

    /**
     * Same instance as rootView.
     */
    public final COUIChipGroup rootAlias;

    public ItemLabelGroupMLScreenBinding(COUIChipGroup rootView, COUIChipGroup rootAlias) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
    }

    public static ItemLabelGroupMLScreenBinding bind(View view) {
        // With no children to resolve, the only check is for a null root, which throws a
        // NullPointerException with the message rootView.
        if (view != null) {
            COUIChipGroup chipGroup = (COUIChipGroup) view;
            return new ItemLabelGroupMLScreenBinding(chipGroup, chipGroup);
        }
        throw new NullPointerException("rootView");
    }

    public static ItemLabelGroupMLScreenBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_item_label_group_m_l_screen, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public COUIChipGroup getRoot() {
        return this.rootView;
    }
}
