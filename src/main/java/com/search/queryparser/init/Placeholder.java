/*
 * Declares an empty final class with no members.
 */
package com.search.queryparser.init;

public final class Placeholder {
}
