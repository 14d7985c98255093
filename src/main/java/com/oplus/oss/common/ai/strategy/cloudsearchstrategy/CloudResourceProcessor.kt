/*
 * Sends the cloud search results for one resource to the handler registered for it. Returns null
 * when the result map is null or empty, or when the registry has no resource or handler for the
 * name; otherwise the handler gets only that resource's array, which may be null.
 */
package com.oplus.oss.common.ai.strategy.cloudsearchstrategy

import com.google.gson.JsonArray
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry

object CloudResourceProcessor {

    fun handle(
        resource: String, callPackage: String?, cloudResultMap: Map<String, JsonArray>?
    ): List<Map<String, Any?>>? {
        if (cloudResultMap?.isNotEmpty() != true) {
            return null
        }
        DmpLog.debug(TAG, "handle cloud resource :$resource")
        return CloudSearchResourceRegistry.findResource(resource)?.cloudResultHandler?.handle(
            callPackage, resource, cloudResultMap[resource]
        )
    }

    private const val TAG = "CloudResourceResultProcessor"
}
