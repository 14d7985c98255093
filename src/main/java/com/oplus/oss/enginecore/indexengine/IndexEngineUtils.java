/*
 * Declares a final class with no members, so there is nothing to call.
 */
package com.oplus.oss.enginecore.indexengine;

public final class IndexEngineUtils {
}
