package com.oplus.oss.enginecore.searchengine.explainvalue;

import java.util.List;

/**
 * 根据输入的word进行摘要剪切.
 *
 */
public interface ICutSubString {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this
     * ellipsis.
     */
    String DEFAULT_ELLIPSIS = "..."; // 摘要省略号

    /**
     * 处理摘要剪切.
     *
     * @param words
     *            输入的词
     * @param symbol
     *            原内容
     * @return 处理后的结果
     */
    String cut(List<String> words, String symbol);

    default boolean hasPrefix() {
        return false;
    }

    default boolean hasSuffix() {
        return false;
    }
}
