/*
 * Marks the expression elements that act as operands, such as SearchTerm.
 */
package com.oplus.oss.enginecore.searchengine;

public interface Operand extends ExprElement {
}
