/*
 * Holds the id of a single dialog layout resource.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$layout {
    public static final int search_third_app_click_dialog_layout = 2131493188;

    private R$layout() {
    }
}
