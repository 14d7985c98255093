package com.oplus.oss.enginecore.storageengine.constants

object ResourceFilter {

    val settingsResources = listOf("settings")

    val todoResources = listOf(
        "calendarTodo",
        "com.coloros.note#todo",
        "com.oneplus.note#todo"
    )

    val thirdPartyResources = listOf(
        "com.oplus.aimemory#billsDonate_Bills",
        "com.coloros.filemanager#third_app_file",
    )

    val syncableResources = listOf(
        "calendar",
        "calendarTodo",
        "file",
        "com.coloros.note#todo",
        "com.oneplus.note#todo",
        "com.coloros.note#note",
        "com.oneplus.note#note",
        "gallery"
    )

    /**
     * Matching is an exact, case-sensitive list lookup, so a resource id with a different prefix
     * or suffix is not syncable.
     */
    fun isSyncable(resource: String): Boolean {
        return syncableResources.contains(resource)
    }

    fun getPriority(resource: String, isQuery: Boolean): Int {
        return when {
            settingsResources.contains(resource) -> 1
            isQuery && todoResources.contains(resource) -> 1
            !isQuery && thirdPartyResources.contains(resource) -> 1
            else -> -1
        }
    }

    fun isThirdPartyResource(resource: String): Boolean {
        return thirdPartyResources.contains(resource)
    }

    fun isTodoResource(resource: String): Boolean {
        return todoResources.contains(resource)
    }

    fun isSettingsResource(resource: String): Boolean {
        return settingsResources.contains(resource)
    }

}
