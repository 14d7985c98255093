package com.oplus.oss.bypasssearch

/**
 * Representation of the search engine domain.
 * @param dataType data type of search result.
 */
internal abstract class BypassSearchProvider(val dataType: String) {
    /**
     * Search the specified data and return a search result cursor.
     */
    abstract fun startSearch(request: BypassRequest): SearchResultCursor?

    /**
     * Query result by given docIdList and return a search result cursor.
     */
    abstract fun queryById(docIds: List<String>): SearchResultCursor?
}
