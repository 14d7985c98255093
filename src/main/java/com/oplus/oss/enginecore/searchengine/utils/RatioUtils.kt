/*
 * Supplies numeric helpers for term weighting. Weights take an inverse square root of a term
 * count, scaled by a per-resource ratio that is read from remote config only for AI searches.
 */
package com.oplus.oss.enginecore.searchengine.utils

import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContextHolder

object RatioUtils {
    /**
     * Uses double division, so a zero denominator yields Infinity or NaN instead of throwing.
     */
    @JvmStatic
    fun divide(numerator: Int, denominator: Int): Double {
        return numerator.toDouble() / denominator
    }

    @JvmStatic
    fun getTermRatio(resource: String, termType: String): Double {
        val searchContext = SearchContextHolder.getContext()
        // Only the "ai" search type consults config. Every missing config level, and any termType
        // other than sync or holiday, falls back to 1.0.
        if ("ai" == searchContext.getSearchType()) {
            var aiSearch = RUSManager.getInstance().getRUSConfig().aiSearchConfig
            if (aiSearch != null) {
                var resourceOption = aiSearch.aiSearchResource?.get(resource)
                if (resourceOption != null) {
                    val termRatio = resourceOption.termRatio
                    if (termRatio != null) {
                        if ("sync" == termType) {
                            return termRatio.getSync() ?: 1.0
                        } else if ("holiday" == termType) {
                            return termRatio.getHoliday() ?: 1.0
                        }
                    }
                }
            }
        }
        return 1.0
    }

    @JvmStatic
    fun computeWeight(term: Int, ratio: Double): Double {
        if (term == 0) {
            return 0.0
        }
        // Example: term 4 and ratio 0.5 give 1/2 * 0.5 = 0.25. A negative term gives NaN.
        return (1.0 / sqrt(term)) * ratio
    }

    @JvmStatic
    fun sqrt(value: Int): Double {
        return kotlin.math.sqrt(value.toDouble())
    }
}
