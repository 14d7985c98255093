/*
 * Holds color resource ids. Resources.getColor turns one into a packed ARGB int, while
 * getColorStateList is needed to keep per-state variants of a selector color.
 */
package com.oplus.persona.aiengine;

public final class R$color {
    public static final int impress_label_bg_normal = 2131101105;

    public static final int impress_label_bg_selected = 2131101106;

    public static final int impress_label_text_normal = 2131101107;

    public static final int impress_label_text_selected = 2131101108;

    public static final int label_text_color = 2131101109;

    public static final int white = 2131101836;

    private R$color() {}
}
