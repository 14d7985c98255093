/*
 * Groups constants for threshold configuration: scene type codes and the string keys for sparse
 * weight, embedding weight and final threshold.
 */
package com.oplus.aiunit.aiembedding;

import org.jetbrains.annotations.NotNull;

public final class ThresholdConfig {
    /**
     * Scene codes run 0 to 3 in the same order and values as PromptType.
     */
    public static final class SceneType {
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_DEFAULT = 1;
        public static final int TYPE_OCR = 2;
        public static final int TYPE_CAPTION = 3;
        @NotNull
        public static final SceneType INSTANCE = new SceneType();

        private SceneType() {

        }
    }

    @NotNull
    public static final String KEY_SPARSE_WEIGHT = "key_sparse_weight";
    @NotNull
    public static final String KEY_EMBEDDING_WEIGHT = "key_embedding_weight";
    @NotNull
    public static final String KEY_FINAL_THRESHOLD = "key_final_threshold";
    @NotNull
    public static final ThresholdConfig INSTANCE = new ThresholdConfig();

    /**
     * Private constructor, so INSTANCE is the only object.
     */
    private ThresholdConfig() {

    }
}
