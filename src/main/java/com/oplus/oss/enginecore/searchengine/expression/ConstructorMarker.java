/*
 * Empty marker type, used only as an extra constructor parameter of TermOperand, whose builder
 * passes null for it.
 */
package com.oplus.oss.enginecore.searchengine.expression;

public final class ConstructorMarker {
}
