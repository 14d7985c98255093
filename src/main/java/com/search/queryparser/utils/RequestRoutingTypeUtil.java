/*
 * Declares an empty utility class with no members.
 */
package com.search.queryparser.utils;

public class RequestRoutingTypeUtil {
}
