/*
 * Declares an empty final utility class with no members.
 */
package com.search.queryparser.utils;

public final class PlaceholderUtils {
}
