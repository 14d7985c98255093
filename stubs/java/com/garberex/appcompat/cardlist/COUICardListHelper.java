// Stand-in for the COUI card list helper (com.garberex.appcompat.cardlist.COUICardListHelper): gives a
// row the card background for its place in a group, 1 first (top corners rounded), 2 middle (none),
// 3 last (bottom corners), 4 single (all corners); any other value gives a plain card colour.
package com.garberex.appcompat.cardlist;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.garberex.appcompat.contextutil.COUIContextUtil;

public class COUICardListHelper {
    public static void setItemCardBackground(View view, int position) {
        float r = view.getResources().getDimension(com.support.appcompat.R.dimen.coui_card_radius);
        float top = position == 1 || position == 4 ? r : 0;
        float bottom = position == 3 || position == 4 ? r : 0;
        GradientDrawable card = new GradientDrawable();
        card.setColor(COUIContextUtil.getAttrColor(view.getContext(), com.support.appcompat.R.attr.couiColorCard));
        card.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        view.setBackground(card);
    }
}
