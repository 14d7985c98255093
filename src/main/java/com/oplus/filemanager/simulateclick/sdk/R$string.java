/*
 * Holds string resource ids. Six cover a jump dialog's title, description and buttons plus two
 * toast messages, and five are app display names.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$string {
    public static final int common_app_jump_dialog_cancel_button = 2131886289;
    public static final int common_app_jump_dialog_description = 2131886290;
    public static final int common_app_jump_dialog_positive_button = 2131886291;
    public static final int common_app_jump_dialog_title = 2131886292;
    public static final int common_app_jump_toast = 2131886293;
    public static final int common_app_jump_toast_app_not_found = 2131886294;
    public static final int dingtalk_app_name = 2131886417;
    public static final int feishu_app_name = 2131886430;
    public static final int qq_app_name = 2131886686;
    public static final int wechat_app_name = 2131886781;
    public static final int wework_app_name = 2131886783;

    private R$string() {
    }
}
