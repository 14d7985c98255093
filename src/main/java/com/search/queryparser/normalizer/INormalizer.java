/*
 * Contract for turning a query string into its normalized form.
 */
package com.search.queryparser.normalizer;

public interface INormalizer {
    String normalize(String t);
}
