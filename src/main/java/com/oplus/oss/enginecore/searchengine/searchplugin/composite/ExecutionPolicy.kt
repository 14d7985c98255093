package com.oplus.oss.enginecore.searchengine.searchplugin.composite

/**
 * How the components of one CompositeSearchConfig level are run.
 */
enum class ExecutionPolicy {
    Sequential,
    Parallel
}
