/*
 * Pairs the query Bundle with a FinalResult; DataProcessStrategy reads both.
 */
package com.oplus.oss.common.ai.strategy

import android.os.Bundle

data class PostOutputData(
    val queryParams: Bundle?,
    val finalResult: FinalResult
): StrategyData()
