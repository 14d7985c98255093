/*
 * Holds style and theme ids. They are applied with setTheme, or passed as a dialog theme or a
 * default style when reading attributes.
 */
package com.oplus.persona.aiengine;

public final class R$style {
    /**
     * A theme passed to setTheme affects only views inflated afterwards, so it must be applied
     * before setContentView.
     */
    public static final int AIImpressTheme = 2131951616;

    public static final int Base_Theme_Persona = 2131951787;

    public static final int CustomerBottomSheetDialog = 2131952123;

    public static final int FixCOUIMenuItemStyle = 2131952136;

    public static final int ImpressInput = 2131952150;

    public static final int PrivacyPolicyDialog = 2131952274;

    public static final int Theme_AIMemory_Introduction = 2131952501;

    public static final int Theme_Persona_Impress = 2131952649;

    public static final int TransparentDialogTheme = 2131952767;

    public static final int archive_label_setting_text_style = 2131953291;

    public static final int impress_dimension_text_style = 2131953334;

    public static final int impress_item_text_style = 2131953335;

    public static final int impress_label_style = 2131953336;

    public static final int percentWidthLayoutStyle = 2131953337;

    public static final int personaPreference = 2131953338;

    private R$style() {}
}
