/*
 * Local search result wrapper that pairs an optional event name with optional BaseData.
 */
package com.oplus.oss.common.ai.data

interface BaseLocalSearchResult {
    val event: String?
    val data: BaseData?
}
