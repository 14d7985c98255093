package com.oplus.oss.bypasssearch

/**
 * encapsulate the unified request information
 */
internal data class BypassRequest(val rawQuery: String)
