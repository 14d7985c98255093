/*
 * Empty final class: it declares no fields, constructors or methods.
 */
package com.oplus.oss.server.search;

public final class ConstructorMarker {
}
