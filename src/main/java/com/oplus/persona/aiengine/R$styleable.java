/*
 * Maps the ArchiveLabelSettingView attribute set to positions used when reading a TypedArray.
 */
package com.oplus.persona.aiengine;

public final class R$styleable {
    public static final int[] ArchiveLabelSettingView = new int[] {
        2130968737,
        2130968740,
        2130969011
    };

    /**
     * Indexes into that array. For example, borderWidth's index 1 selects 2130968740, the
     * R$attr.borderWidth id.
     */
    public static final int ArchiveLabelSettingView_borderColor = 0;

    public static final int ArchiveLabelSettingView_borderWidth = 1;

    public static final int ArchiveLabelSettingView_cornerRadius = 2;

    private R$styleable() {}
}
