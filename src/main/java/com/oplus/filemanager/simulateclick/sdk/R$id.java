/*
 * Holds view id constants for a card title, a coordinator and two text views.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$id {
    public static final int card_view_title = 2131296414;
    public static final int coordinator = 2131296468;
    public static final int source_tv = 2131297028;
    public static final int title_tv = 2131297119;

    private R$id() {
    }
}
