/*
 * Keeps a process-wide map from cloud resource name to an ICloudSearchResource built by reflection
 * from the configured class names, and answers per-caller questions over it. initResources must
 * run first: it fills the map from config, then calls init with each entry's name. Until then
 * every lookup sees an empty map.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch

import android.os.Bundle
import com.oplus.oss.common.ReflectionHelper
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.searchresource.ICloudSearchResource

object CloudSearchResourceRegistry {
    // resource name to resource map
    private val resources = mutableMapOf<String, ICloudSearchResource?>()

    fun getResources(): Map<String, ICloudSearchResource?> {
        // Returns the live map, not a copy.
        return resources
    }

    fun findResource(resource: String): ICloudSearchResource? {
        return resources[resource]
    }

    fun initResources() {
        loadResources()
        resources.forEach { (resourceName, resource) ->
            resource?.init(resourceName)
        }
    }

    @Synchronized
    private fun loadResources() {
        val cloudResources = ConfigManager.getInstance().rusConfig?.aiSearchConfig?.getAllCloudResource()
        cloudResources?.forEach { resourceConfig ->
            resourceConfig.value.resourceClass?.let {
                if (it.isNotEmpty()) {
                    // Reloading overwrites an entry with the same key. A null or empty class name
                    // leaves any earlier entry in place.
                    resources[resourceConfig.key] =
                        ReflectionHelper.newInstance(it, arrayOf(String::class.java), arrayOf(resourceConfig.key)) as? ICloudSearchResource
                }
            }
        }
    }

    /**
     * Stops at the first resource that accepts the caller and supports AI search. An empty map
     * gives false.
     */
    fun isAISearchSupported(caller: String, originQueryParameter: Bundle?) : Boolean {
        resources.forEach { (_, resource) ->
            if (resource?.isCallerSupported(caller) == true) {
                if (resource?.isSupportAISearch(caller, originQueryParameter) == true) {
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun prepareResources(caller: String?) {
        // A null or empty caller prepares nothing.
        if (caller == null || caller.isEmpty()) return
        resources.forEach { (_, resource) ->
            if (resource?.isCallerSupported(caller) == true) {
                resource.prepare()
            }
        }
    }
}
