// Stand-in for the COUI bottom navigation bar (com.garberex.appcompat.bottomnavigation.COUINavigationView):
// a row with one button per visible item of its menu (attribute couiNaviMenu), kept in step with
// the items' state; a tap on an enabled item goes to the item selected listener.
package com.garberex.appcompat.bottomnavigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

@SuppressLint("RestrictedApi")
public class COUINavigationView extends LinearLayout {
    public interface OnItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final MenuBuilder menu;
    private OnItemSelectedListener listener;

    public COUINavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        menu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                buildItems();
            }
        };
        TypedArray a = context.obtainStyledAttributes(attrs, com.support.appcompat.R.styleable.COUINavigationView);
        int menuRes = a.getResourceId(com.support.appcompat.R.styleable.COUINavigationView_couiNaviMenu, 0);
        a.recycle();
        if (menuRes != 0) {
            new SupportMenuInflater(context).inflate(menuRes, menu);
        }
        buildItems();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the buttons whenever an item is added, shown, hidden, enabled or renamed. */
    private void buildItems() {
        if (menu == null) return;
        removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setText(item.getTitle());
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, item.getIcon(), null, null);
            view.setEnabled(item.isEnabled());
            view.setOnClickListener(v -> {
                if (listener != null && item.isEnabled()) {
                    listener.onNavigationItemSelected(item);
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
