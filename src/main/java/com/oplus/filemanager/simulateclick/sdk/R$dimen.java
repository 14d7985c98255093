/*
 * Holds integer resource ids for the dimensions of a dialog layout and a few fixed spacing sizes.
 * They are compile-time constants, so callers get the values inlined, and the private constructor
 * keeps the class from being instantiated.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$dimen {
    public static final int dialog_name_bottom_padding = 2131166667;
    public static final int dialog_name_button_padding = 2131166668;
    public static final int dialog_name_height = 2131166669;
    public static final int dialog_name_top_padding = 2131166670;
    public static final int dialog_name_tv_margin_button = 2131166671;
    public static final int dialog_name_tv_margin_top = 2131166672;
    public static final int dialog_padding_between_icon_text = 2131166673;
    public static final int dialog_padding_between_name_and_source = 2131166674;
    public static final int dialog_source_height = 2131166675;
    public static final int dimen_12dp = 2131166677;
    public static final int dimen_16dp = 2131166678;
    public static final int dimen_24dp = 2131166679;

    private R$dimen() {
    }
}
