/*
 * Holds integer resource ids, each read as an int through Resources.getInteger.
 */
package com.oplus.persona.aiengine;

public final class R$integer {
    public static final int aichat_widget_shadow_host = 2131361794;

    public static final int aichat_widget_shadow_layer_tag = 2131361795;

    private R$integer() {}
}
