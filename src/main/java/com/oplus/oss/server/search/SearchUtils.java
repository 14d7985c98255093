/*
 * Declares an empty final class with no members.
 */
package com.oplus.oss.server.search;

public final class SearchUtils {
}
