/*
 * Holds drawable resource ids for five button images, and no instance can be created.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$drawable {
    public static final int dingtalk_botton = 2131231586;
    public static final int feishu_botton = 2131231588;
    public static final int qq_botton = 2131231722;
    public static final int wechat_botton = 2131231745;
    public static final int wework_botton = 2131231746;

    private R$drawable() {
    }
}
