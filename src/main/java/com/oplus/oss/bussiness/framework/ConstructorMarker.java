/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package com.oplus.oss.bussiness.framework;

public final class ConstructorMarker {
}
