package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * Streaming replacement rule.
 * Matches a plain text pattern and replaces it using a replacement lambda.
 *
 * The replacement is a lambda that receives the matched text and returns
 * the replacement string, for example:
 * - Constant replacement (`{ "[MASKED]" }`)
 * - Matched-text-based (`{ text -> "[MASKED:$text]" }`)
 * - Transformation (`{ text -> text.uppercase() }`)
 *
 * @property pattern text pattern to search for
 * @property replacer transforms matched text into replacement
 */
data class StreamReplaceConfig(
    val pattern: String,
    /** Transforms the matched text into the replacement. */
    private val replacer: (matchedText: String) -> String,
) {
    /**
     * Replace [matchedText] using the configured logic.
     *
     * @param matchedText the substring matched by [pattern]
     * @return the replacement string
     */
    fun replace(matchedText: String): String = replacer(matchedText)

    /**
     * The data-class equals and hashCode include the replacer, and lambdas compare by identity. So
     * two create calls with the same arguments do not compare equal.
     */
    companion object {
        /**
         * Create a config with a constant replacement.
         *
         * @param pattern     text pattern to search for
         * @param replacement the constant replacement string
         * @return a config that always outputs [replacement]
         */
        @JvmStatic
        fun create(pattern: String, replacement: String): StreamReplaceConfig {
            // The lambda ignores the matched text, so every match becomes the same constant
            // string.
            return StreamReplaceConfig(pattern) { replacement }
        }
    }
}
