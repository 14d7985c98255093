/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

public final class CacheEntryMarker {
}
