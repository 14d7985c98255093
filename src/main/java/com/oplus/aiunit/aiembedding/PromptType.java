/*
 * Integer codes for prompt kinds, 0 for unknown through 3 for caption; no instance exists besides
 * INSTANCE.
 */
package com.oplus.aiunit.aiembedding;

import org.jetbrains.annotations.NotNull;

public final class PromptType {
    public static final int UNKNOWN = 0;
    public static final int DEFAULT = 1;
    public static final int OCR = 2;
    public static final int CAPTION = 3;
    @NotNull
    public static final PromptType INSTANCE = new PromptType();

    private PromptType() {

    }
}
