/*
 * Holds dimension resource ids for paddings, margins, heights, radii and spacing. Each int only
 * identifies an entry; the size it stands for is resolved through Resources at run time.
 * Consecutive names don't map to computable values, so callers must always use the named constant.
 * Because the fields are static final ints, callers compile the numbers into their own code, and
 * any code that uses them must be rebuilt when an id changes.
 */
package com.oplus.persona.aiengine;

public final class R$dimen {
    /**
     * The digits in a name like this one carry no meaning in code; only the value resolved through
     * getDimension, getDimensionPixelSize or getDimensionPixelOffset counts.
     */
    public static final int _16dp = 2131165184;

    public static final int _24dp = 2131165185;

    public static final int _26dp = 2131165186;

    public static final int _2dp = 2131165187;

    public static final int _32dp = 2131165188;

    public static final int _36dp = 2131165189;

    public static final int _3dp = 2131165190;

    public static final int _42dp = 2131165191;

    public static final int _5dp = 2131165192;

    public static final int _60dp = 2131165193;

    public static final int _8dp = 2131165194;

    public static final int _93dp = 2131165195;

    public static final int bg_common_radius = 2131165316;

    public static final int edittext_max_height = 2131166687;

    /**
     * Paired with edittext_max_height; where both bound the same view, the minimum should resolve
     * to no more than the maximum.
     */
    public static final int edittext_min_height = 2131166688;

    public static final int height_impress_bottom_sheet_toolbar = 2131166701;

    public static final int impress_create_memory_line_spacing = 2131166710;

    public static final int impress_emoji_padding = 2131166711;

    public static final int impress_label_list_padding_horizontal = 2131166712;

    public static final int impress_label_list_padding_vertical = 2131166713;

    public static final int impress_label_margin_end = 2131166714;

    public static final int impress_label_ml_margin_end = 2131166715;

    public static final int impress_label_padding_horizontal = 2131166716;

    public static final int impress_label_padding_vertical = 2131166717;

    public static final int impress_memory_margin_end_vertical = 2131166718;

    public static final int impress_memory_margin_vertical = 2131166719;

    public static final int impress_space = 2131166720;

    /**
     * getDimensionPixelSize multiplies a dp value by the display density and rounds, keeping any
     * nonzero result at least 1 px. For example, 8 dp at density 3.0 gives 24 px, while
     * getDimensionPixelOffset truncates instead of rounding.
     */
    public static final int margin_10 = 2131167129;

    public static final int margin_12 = 2131167130;

    public static final int margin_14 = 2131167131;

    public static final int margin_16 = 2131167132;

    public static final int margin_18 = 2131167133;

    public static final int margin_20 = 2131167134;

    public static final int margin_24 = 2131167135;

    public static final int margin_28 = 2131167136;

    public static final int margin_30 = 2131167137;

    public static final int margin_32 = 2131167138;

    public static final int margin_4 = 2131167139;

    public static final int margin_40 = 2131167140;

    public static final int margin_64 = 2131167141;

    public static final int margin_8 = 2131167142;

    public static final int margin_bottom_impress_floating_button = 2131167143;

    public static final int margin_bottom_impress_input_view = 2131167144;

    public static final int margin_end_impress_floating_button = 2131167145;

    public static final int margin_top_impress_input_view = 2131167146;

    public static final int recyclerview_item_common_padding = 2131167441;

    public static final int snack_bar_margin_bottom = 2131167466;

    public static final int update_impress_card_horizontal_margin = 2131167631;

    public static final int update_impress_card_title2_vertical_margin = 2131167632;

    public static final int update_impress_card_title_horizontal_margin = 2131167633;

    public static final int update_impress_card_top_margin = 2131167634;

    public static final int update_impress_card_vertical_padding = 2131167635;

    /**
     * Private constructor keeps this constant holder from being instantiated.
     */
    private R$dimen() {}
}
