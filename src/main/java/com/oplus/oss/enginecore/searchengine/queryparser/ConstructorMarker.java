/*
 * Empty marker type, passed as null to pick a QueryParserProxy constructor.
 */
package com.oplus.oss.enginecore.searchengine.queryparser;

public final class ConstructorMarker {
}
