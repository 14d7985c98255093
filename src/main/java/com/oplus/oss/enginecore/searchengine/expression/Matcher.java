/*
 * Decides whether the given index readers match; ExactPositionMatcher implements it.
 */
package com.oplus.oss.enginecore.searchengine.expression;

import com.oplus.oss.enginecore.base.IndexReader;

public interface Matcher {
    boolean matches(IndexReader... indexReaders);
}
