// Stand-in for the COUI dialog list adapter (com.garberex.appcompat.dialog.adapter.COUIListDialogAdapter):
// one text row per item, each drawn with the text appearance given for it.
package com.garberex.appcompat.dialog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

public class COUIListDialogAdapter extends ArrayAdapter<String> {
    private final int[] styles;

    public COUIListDialogAdapter(Context context, String[] items, int[] styles) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.styles = styles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        if (styles != null && position < styles.length && styles[position] != 0) {
            TextViewCompat.setTextAppearance(view, styles[position]);
        }
        return view;
    }
}
