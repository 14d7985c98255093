/*
 * Gives compile-time int IDs for boolean resources, all with type byte 0x05 in the 0x7f package;
 * callers compiled against them inline these values.
 */
package com.oplus.sauaar;

public final class R$bool {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f050001;
    public static final int coui_button_anim_enable = 0x7f050004;
    public static final int coui_config_actionMenuItemAllCaps = 0x7f050005;
    public static final int coui_support_elegant_text_height = 0x7f050006;
    public static final int coui_switch_theme_enable = 0x7f050007;
    /**
     * Entry 0x0015 sits between coui_switch_theme_enable at 0x0007 and
     * mtrl_btn_textappearance_all_caps at 0x0018.
     */
    public static final int is_small_window = 0x7f050015;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f050018;
    public static final int show_direction_normal = 0x7f05001a;
    private R$bool() {
    }
}
