/*
 * Runs a tree of search components, either one after another or concurrently, and merges their
 * results with the config's merger. The search method blocks the caller while execute walks the
 * tree, recursing into nested groups through executeComponent, so every group level gets its own
 * total time limit. Leaf components build a plugin through the factory and run it with a
 * per-component limit. A failing or timed-out component gives an empty result instead of failing
 * the whole search, while cancellation still propagates.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.CompositeSearchConfig
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.CompositeSearchPluginFactory
import com.oplus.oss.enginecore.searchengine.searchplugin.composite.ExecutionPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * composite search
 * @param compositeSearchConfig composite search config
 */
class CompositeSearchPlugin(
    private val searchContext: SearchContext,
    private val compositeSearchConfig: CompositeSearchConfig,
) : SearchPlugin {

    private val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Returns null, so this plugin supplies no recall strategies of its own.
     */
    override fun getRecallStrategies(): List<BaseRecallStrategy>? {
        return null
    }

    override fun search(): CombinedResultList {
        // Blocks the calling thread until the whole tree finishes or the total limit expires, so
        // the wait can reach 50 000 ms.
        return runBlocking(dispatcher) {
            execute(compositeSearchConfig)
        }
    }

    private suspend fun execute(config: CompositeSearchConfig): CombinedResultList {
        // On expiry, all partial results are dropped and the merger is skipped; a nested group
        // that expires returns empty to its parent, which carries on.
        val results = withTimeoutOrNull(TOTAL_TIMEOUT_MS) {
            when (config.execution) {

                ExecutionPolicy.Sequential -> {
                    // Sequential leaves add up: six leaves that each hit the 10 000 ms limit would
                    // need 60 000 ms, so the 50 000 ms limit ends the group with an empty result.
                    config.components.map { executeComponent(it) }
                }

                ExecutionPolicy.Parallel -> {
                    // supervisorScope keeps one child's failure from cancelling its siblings, and
                    // awaitAll returns results in component order.
                    supervisorScope {
                        config.components.map {
                            async {
                                executeComponent(it)
                            }
                        }.awaitAll()
                    }
                }
            }
        } ?: return emptyResult()
        return config.resultMerger.merge(searchContext, results)
    }

    private suspend fun executeComponent(
        component: CompositeSearchConfig.TaskComponent,
    ): CombinedResultList {
        try {
            return when (component) {
                is CompositeSearchConfig.TaskComponent.TaskGroup -> {
                    execute(component.config)
                }

                is CompositeSearchConfig.TaskComponent.TaskConfig -> {
                    withTimeoutOrNull(
                        COMPONENT_TIMEOUT_MS,
                    ) {
                        // runInterruptible lets the component timeout interrupt a blocking plugin
                        // search, which plain withTimeoutOrNull could not stop.
                        runInterruptible(dispatcher) {
                            val plugin = CompositeSearchPluginFactory.instance.createPlugin(
                                searchContext,
                                component,
                            )
                            // A null plugin from the factory yields an empty result.
                            plugin?.search() ?: emptyResult()
                        }
                    } ?: emptyResult()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from an outer timeout is not turned into an empty
            // result here.
            throw e
        } catch (e: Exception) {
            // The error is logged and the component contributes an empty result, so the other
            // components still run and merge.
            DmpLog.report(
                "CompositeSearchPlugin",
                "executeComponent failed ${e.message})",
            )
            return emptyResult()
        }
    }

    private fun emptyResult(): CombinedResultList {
        return CombinedResultList.empty()
    }

    companion object {
        // overall time limit for a composite search, in milliseconds
        private const val TOTAL_TIMEOUT_MS = 50_000L

        // time limit for a single plugin component, in milliseconds
        private const val COMPONENT_TIMEOUT_MS = 10_000L
    }
}
