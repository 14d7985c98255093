/*
 * Gives compile-time int IDs for the coui_theme arrays, with type byte 0x03 in the 0x7f package
 * and entries 0x0006 to 0x000e in name order.
 */
package com.oplus.sauaar;

public final class R$array {
    public static final int coui_theme_arrays_default_patch = 0x7f030006;
    public static final int coui_theme_arrays_default_patch_r = 0x7f030007;
    public static final int coui_theme_arrays_fifth = 0x7f030008;
    public static final int coui_theme_arrays_first = 0x7f030009;
    public static final int coui_theme_arrays_fourth = 0x7f03000a;
    public static final int coui_theme_arrays_ids = 0x7f03000b;
    public static final int coui_theme_arrays_second = 0x7f03000c;
    public static final int coui_theme_arrays_single = 0x7f03000d;
    public static final int coui_theme_arrays_third = 0x7f03000e;
    /**
     * Private so the class cannot be instantiated.
     */
    private R$array() {
    }
}
