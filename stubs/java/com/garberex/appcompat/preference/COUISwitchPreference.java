// Stand-in for the COUI switch preference (com.garberex.appcompat.preference.COUISwitchPreference): a
// SwitchPreferenceCompat; with a custom icon radius its icon is clipped to a rounded outline.
package com.garberex.appcompat.preference;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class COUISwitchPreference extends SwitchPreferenceCompat {
    private boolean customIconRadius;

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISwitchPreference(Context context) {
        super(context);
    }

    public boolean isCustomIconRadius() {
        return customIconRadius;
    }

    public void setCustomIconRadius(boolean customIconRadius) {
        this.customIconRadius = customIconRadius;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View icon = holder.findViewById(android.R.id.icon);
        if (icon == null) {
            return;
        }
        icon.setClipToOutline(customIconRadius);
        if (customIconRadius) {
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() / 4f);
                }
            });
        }
    }
}
