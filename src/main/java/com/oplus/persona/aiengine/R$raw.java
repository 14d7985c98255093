/*
 * Holds raw resource ids; openRawResource returns an InputStream that the caller must close.
 */
package com.oplus.persona.aiengine;

public final class R$raw {
    public static final int aichat_loading_normal = 2131820544;

    public static final int memory_tag_loading = 2131820553;

    private R$raw() {}
}
