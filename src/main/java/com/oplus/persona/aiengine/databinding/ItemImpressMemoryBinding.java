/*
 * Holds typed references to the widgets of a selectable memory card item: a checkbox, a divider
 * and a text view under a COUICardListSelectedItemLayout root. inflate builds the layout and
 * passes the new root to bind, which resolves each child by id and returns one immutable holder.
 * bind also works on its own with a view inflated elsewhere.
 */
package com.oplus.persona.aiengine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBindings;

import com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout;
import com.garberex.appcompat.checkbox.COUICheckBox;
import com.garberex.appcompat.textview.COUITextView;
import com.oplus.persona.aiengine.R;

public final class ItemImpressMemoryBinding {

    public final COUICardListSelectedItemLayout rootView;

    /**
     * Same object as rootView, because bind passes the one cast root for both.
     */
    public final COUICardListSelectedItemLayout rootAlias;

    public final COUICheckBox checkSelection;

    public final View dividerLine;

    public final COUITextView tvMemory;

    public ItemImpressMemoryBinding(COUICardListSelectedItemLayout rootView, COUICardListSelectedItemLayout rootAlias, COUICheckBox checkSelection, View dividerLine, COUITextView tvMemory) {
        this.rootView = rootView;
        this.rootAlias = rootAlias;
        this.checkSelection = checkSelection;
        this.dividerLine = dividerLine;
        this.tvMemory = tvMemory;
    }

    public static ItemImpressMemoryBinding bind(View view) {
        COUICardListSelectedItemLayout cardLayout = (COUICardListSelectedItemLayout) view;
        // i tracks the id being looked up, so the exception names the first missing child; for
        // example, if check_selection is found but divider_line is absent, the message reports
        // divider_line.
        int i = R.id.check_selection;
        COUICheckBox checkSelection = (COUICheckBox) ViewBindings.findChildViewById(view, i);
        if (checkSelection != null) {
            i = R.id.divider_line;
            View dividerLine = ViewBindings.findChildViewById(view, i);
            if (dividerLine != null) {
                i = R.id.tv_memory;
                COUITextView tvMemory = (COUITextView) ViewBindings.findChildViewById(view, i);
                if (tvMemory != null) {
                    return new ItemImpressMemoryBinding(cardLayout, cardLayout, checkSelection, dividerLine, tvMemory);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ItemImpressMemoryBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // The parent supplies layout params while attachToRoot stays false; the view is added to
        // the parent only when z is true.
        View inflate = layoutInflater.inflate(R.layout.layout_item_impress_memory, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public COUICardListSelectedItemLayout getRoot() {
        return this.rootView;
    }
}
