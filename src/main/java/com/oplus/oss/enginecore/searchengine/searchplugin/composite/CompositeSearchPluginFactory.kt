/*
 * Turns a leaf task of a composite search into a runnable search plugin with its own context.
 * createPlugin picks the plugin class from pluginType and hands it a context from buildContext,
 * which copies the caller's context and retargets it at the task's resource. The factory and its
 * strategy helper are both created lazily on first use.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.composite

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.SearchProxy
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchPlugin
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchRecallStrategyFactory
import com.oplus.oss.enginecore.searchengine.searchplugin.SemanticSearchPlugin
import com.oplus.oss.enginecore.searchengine.searchplugin.SearchPlugin

class CompositeSearchPluginFactory {
    companion object {
        private val instanceLazy: Lazy<CompositeSearchPluginFactory> = lazy { CompositeSearchPluginFactory() }
        val instance get() = instanceLazy.value
    }

    private val helperLazy: Lazy<AISearchRecallStrategyFactory> = lazy { AISearchRecallStrategyFactory() }
    val helper: AISearchRecallStrategyFactory
        get() {
            return helperLazy.value
        }

    fun createPlugin(
        searchContext: SearchContext,
        taskConfig: CompositeSearchConfig.TaskComponent.TaskConfig
    ): SearchPlugin? {
        // Only two pluginType strings are recognised; any other value is logged and returns null.
        return when(taskConfig.pluginType) {
            "AISearchPlugin" -> AISearchPlugin(buildContext(searchContext, taskConfig))
            "SemanticSearchPlugin" -> SemanticSearchPlugin(buildContext(searchContext, taskConfig))
            else -> {
                DmpLog.debug("CompositeSearchPluginFactory", "unknown pluginType ${taskConfig.pluginType}")
                null
            }
        }
    }

    fun buildContext(
        context: SearchContext,
        taskConfig: CompositeSearchConfig.TaskComponent.TaskConfig
    ): SearchContext {
        // Order matters here: index and indexID are set on the new context before
        // provideStrategies receives it. The task's dslRequest then replaces syntaxState, with
        // null allowed, and searchStrategy is cleared. mixRequest is reassigned from the caller's
        // context.
        val new = SearchProxy.recreateContext(context)
        new.syntaxRequest.index = taskConfig.resource
        new.syntaxRequest.indexID = OSSConfig.getInstance().getResourceId(new.syntaxRequest.index)
        new.mixRequest = context.mixRequest
        new.syntaxRequest.recallStrategies = helper.provideStrategies(new)
        new.syntaxState = taskConfig.dslRequest
        new.syntaxRequest.searchStrategy = null
        return new
    }
}
