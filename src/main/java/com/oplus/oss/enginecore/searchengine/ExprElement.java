package com.oplus.oss.enginecore.searchengine;

/**
 * 搜索表达式元素
 */
public interface ExprElement {
}
