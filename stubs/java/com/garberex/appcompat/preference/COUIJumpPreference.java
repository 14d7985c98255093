// Stand-in for the COUI jump preference (com.garberex.appcompat.preference.COUIJumpPreference): a
// COUIPreference row that opens another page; its assignment text (the current value) shows in the
// row's "assignment" view when the layout has one, else as the summary.
package com.garberex.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

public class COUIJumpPreference extends COUIPreference {
    private CharSequence assignment;

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIJumpPreference(Context context) {
        super(context);
    }

    public void setAssignment(CharSequence assignment) {
        this.assignment = assignment;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (assignment == null) {
            return;
        }
        View view = holder.findViewById(com.support.appcompat.R.id.assignment);
        if (view == null) {
            view = holder.findViewById(android.R.id.summary);
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(assignment);
            view.setVisibility(View.VISIBLE);
        }
    }
}
