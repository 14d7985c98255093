/*
 * Holds XML resource ids; getXml returns a parser that the caller should close.
 */
package com.oplus.persona.aiengine;

public final class R$xml {
    public static final int persona_datasource_setting_preference = 2132082696;

    public static final int persona_setting_preference = 2132082697;

    private R$xml() {}
}
