/*
 * Carries the outcome of TextReviewClient.checkTextsBlocking: either an internal error code (1 for
 * a timeout, 2 for any other exception) or the list of texts that did not pass review, which may
 * be empty.
 */
package com.oplus.oss.enginecore.searchengine.query.plugin

data class TextReviewResult(val result: TextReviewOutcome) {
    sealed class TextReviewOutcome {
        data class InternalError(val code: Int) : TextReviewOutcome()
        data class NonPassTexts(val nonPassTexts: List<String>) : TextReviewOutcome()
    }

    companion object TextReviewResultFactory {
        fun internalError(code: Int): TextReviewResult {
            return TextReviewResult(TextReviewOutcome.InternalError(code))
        }

        fun nonPassResult(nonPassTexts: List<String>): TextReviewResult {
            return TextReviewResult(TextReviewOutcome.NonPassTexts(nonPassTexts))
        }
    }
}
