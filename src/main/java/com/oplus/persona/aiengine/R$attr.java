/*
 * Holds attribute ids; all three values reappear, in this order, inside the
 * R$styleable.ArchiveLabelSettingView array.
 */
package com.oplus.persona.aiengine;

public final class R$attr {
    public static final int borderColor = 2130968737;

    public static final int borderWidth = 2130968740;

    public static final int cornerRadius = 2130969011;

    public static final int impressInputStyle = 2130969910;

    private R$attr() {}
}
