/*
 * Marks the expression elements that act as operators, such as Operator.
 */
package com.oplus.oss.enginecore.searchengine;

public interface ExprOperator extends ExprElement {
}
