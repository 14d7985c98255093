/*
 * Describes a composite search as a tree of tasks, an execution policy and the merger that
 * combines their results.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.composite

import com.oplus.oss.enginecore.searchengine.syntax.DslRequest

data class CompositeSearchConfig(
    val components: List<TaskComponent>,
    val execution: ExecutionPolicy,
    val resultMerger: ResultMerger
) {
    /**
     * A component is either a nested config (TaskGroup) or a leaf task naming a plugin type, a
     * resource and an optional DSL request.
     */
    sealed interface TaskComponent {
        data class TaskGroup(
            val config: CompositeSearchConfig
        ) : TaskComponent
        data class TaskConfig(
            val pluginType: String,
            val resource: String,
            val dslRequest: DslRequest?
        ) : TaskComponent
    }
}
