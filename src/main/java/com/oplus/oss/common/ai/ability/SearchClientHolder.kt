package com.oplus.oss.common.ai.ability

import com.oplus.oss.common.ai.AiSearchService

/**
 * Provider for AI search client implementations.
 *
 * **Client Types:**
 * - **LocalSearchClientImpl**: local search client
 *
 * **Design Pattern:**
 * This object follows the Factory Method + Singleton pattern:
 * - Factory method (createLocalSearchClient) creates new instances
 * - Lazy initialization holds a single shared instance
 * - All public getters delegate to local client
 */
object SearchClientHolder {

    // ==================== Lazy Instances ====================

    /** Local client: Lazy initialization, single instance */
    private val clientLazy = lazy { createLocalSearchClient() }

    // ==================== Factory Methods ====================

    /**
     * Creates a new Local search client instance.
     */
    private fun createLocalSearchClient(): LocalSearchClientImpl {
        // Builds a new client on every call; the holder keeps a reference only through clientLazy.
        return LocalSearchClientImpl()
    }

    // ==================== Public Methods ====================

    /**
     * Get the default search client.
     * Uses local on-device search.
     *
     * @return AiSearchService instance (LocalSearchClientImpl)
     */
    fun getSearchClient(): AiSearchService {
        // Returns the same shared instance as getLocalSearchClient, so any state on it is shared
        // by all callers.
        return getLocalSearchClient()
    }

    /**
     * Create a new independent client instance.
     * Creates a new Local client instance.
     *
     * @return AiSearchService instance (LocalSearchClientImpl)
     */
    fun newSearchClient(): AiSearchService {
        // Gives a separate instance each call, apart from the shared one; the holder keeps no
        // reference to it.
        return LocalSearchClientImpl()
    }

    /**
     * Gets a Local client instance (lazy initialized).
     *
     * The local client is lazily initialized and uses single instance.
     *
     * @return LocalSearchClientImpl instance
     */
    fun getLocalSearchClient(): LocalSearchClientImpl {
        // Kotlin's default lazy is synchronized, so callers racing on first access all receive one
        // instance.
        return clientLazy.value
    }
}
