/*
 * Holds the query and flags handed to SearchResultCursor's filter listener; every flag starts
 * false except searchIntent, which starts true.
 */
package com.oplus.oss.bypasssearch

class BypassFilterParam {
    var query: String? = null
    var dmpSdkSupportMultiPhoto: Boolean = false
    var searchIntent: Boolean = true
    var pictureSearchClassification: Boolean = false
    var hasLlmResponse: Boolean = false

    /**
     * Prints only the query's length, or null when there is no query, never the query text.
     */
    override fun toString(): String {
        return (
            "BypassFilterParam(" +
                "query length: ${query?.length}, " +
                "isDmpSdkSupportMultiPhoto=$dmpSdkSupportMultiPhoto, " +
                "isSearchIntent=$searchIntent, " +
                "isPictureSearchClassification=$pictureSearchClassification, " +
                "hasLLMResponse=$hasLlmResponse" +
                ")"
        )
    }
}
