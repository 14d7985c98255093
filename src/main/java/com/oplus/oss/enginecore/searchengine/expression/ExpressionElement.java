/*
 * Marker interface for entries of a parsed expression's postfix token list: terms, NEAR groups and
 * operators.
 */
package com.oplus.oss.enginecore.searchengine.expression;

public interface ExpressionElement {
}
